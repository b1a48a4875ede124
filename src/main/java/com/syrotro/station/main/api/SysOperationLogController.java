/*
 * Returns operation log pages limited to the project named in the X-Project-Id header. Ordinary
 * accounts must belong to that project. System accounts skip the membership lookup and can read
 * any project's log. The project id is forced into the page query's filter before
 * SysOperationLogService runs it.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysOperationLogService;
import com.syrotro.station.main.common.SysProjectUserService;
import com.syrotro.station.main.common.model.SysOperationLog;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping(value = "/api/main/operationLog")
@RequiredArgsConstructor
public class SysOperationLogController {

	private final SysOperationLogService sysOperationLogService;
	private final SysProjectUserService sysProjectUserService;

	/**
	 * 获取项目相关操作日志
	 */
	@PostMapping("/project")
	public R<PageResult<SysOperationLog>> getSysOperationLogPage(@RequestHeader("X-Project-Id") int projectId, @RequestBody PageQuery<SysOperationLog> pageQuery) {
		// Only non-system accounts reach the lookup. A missing membership makes Assert throw with
		// "无项目权限".
		if (!CurrentUser.isSysAccount()) {
			Assert.notNull(sysProjectUserService.findByProjectIdAndUserId(projectId, CurrentUser.getUserIdNonNull()), "无项目权限");
		}
		SysOperationLog query = pageQuery.getOrDefaultQuery(SysOperationLog::new);
		// Overwriting projectId means a project id sent in the request body has no effect,
		// whatever else the filter carries.
		query.setProjectId(projectId);
		pageQuery.setQuery(query);
		return R.DATA(sysOperationLogService.pageList(pageQuery));
	}

}
