/*
 * Serves project notices: admin-side and user-side paged lists, an unread count, marking as read,
 * detail, and add, update and delete. Most handlers first look up the caller's membership in the
 * project with sysProjectUserService and stop with an Assert failure when there is none. The
 * membership's scopeId is then written into the list filter or the saved notice, so lists and
 * writes follow the caller's scope. Viewing detail and creating a notice both record a read for
 * the current user through readNotice, which keeps those notices out of that user's unread count.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysNoticeService;
import com.syrotro.station.main.common.SysProjectUserService;
import com.syrotro.station.main.common.model.SysNotice;
import com.syrotro.station.main.common.model.SysProjectUser;
import com.syrotro.station.main.common.vo.SysNoticeVo;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.ApiLog;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping(value = "/api/main/notice")
@RequiredArgsConstructor
public class SysNoticeController {

	private final SysNoticeService sysNoticeService;
	private final SysProjectUserService sysProjectUserService;

	/**
	 * 获取公告页面列表
	 */
	@PostMapping("/page")
	public R<PageResult<SysNotice>> getSysNoticePage(@RequestHeader("X-Project-Id") Integer projectId, @RequestBody PageQuery<SysNotice> pageQuery) {
		String userId = CurrentUser.getUserIdNonNull();
		SysProjectUser pu = sysProjectUserService.findByProjectIdAndUserId(projectId, userId);
		Assert.notNull(pu, "无项目权限");
		// The query sent by the client is kept, but the next two setters overwrite its projectId
		// and scopeId. The client cannot widen the list beyond its own project and scope.
		SysNotice query = pageQuery.getOrDefaultQuery(SysNotice::new);
		query.setProjectId(projectId);
		query.setScopeId(pu.getScopeId());
		pageQuery.setQuery(query);
		return R.DATA(sysNoticeService.pageList(pageQuery));
	}

	/**
	 * 获取公告页面列表 --- 普通用户
	 */
	@PostMapping("/user/page")
	public R<PageResult<SysNoticeVo>> getSysNoticePageForUser(@RequestHeader("X-Project-Id") Integer projectId, @RequestBody PageQuery<SysNoticeVo> pageQuery) {
		String userId = CurrentUser.getUserIdNonNull();
		SysProjectUser pu = sysProjectUserService.findByProjectIdAndUserId(projectId, userId);
		Assert.notNull(pu, "无项目权限");
		SysNoticeVo query = pageQuery.getOrDefaultQuery(SysNoticeVo::new);
		query.setProjectId(projectId);
		query.setScopeId(pu.getScopeId());
		pageQuery.setQuery(query);
		// Unlike pageList, userPageList also receives the caller's id along with the scoped query.
		return R.DATA(sysNoticeService.userPageList(pageQuery, CurrentUser.getUserIdNonNull()));
	}

	/**
	 * 当前用户未读公告数量
	 */
	@PostMapping("/unread")
	public R<Integer> countUnreadNotice(@RequestParam Integer projectId) {
		String userId = CurrentUser.getUserIdNonNull();
		SysProjectUser pu = sysProjectUserService.findByProjectIdAndUserId(projectId, userId);
		Assert.notNull(pu, "无项目权限");
		// The count depends on the project, the caller's scope from the membership row, and the
		// caller's id.
		return R.DATA(sysNoticeService.countUnread(projectId, pu.getScopeId(), userId));
	}

	/**
	 * 标记已读
	 */
	@PostMapping("/read")
	public R<Integer> markItRead(@RequestParam Integer id) {
		// The integer from readNotice is returned to the client unchanged.
		return R.DATA(sysNoticeService.readNotice(id, CurrentUser.getUserIdNonNull()));
	}

	/**
	 * 获取项目公告详情
	 */
	@GetMapping("/detail")
	public R<SysNotice> getNoticeDetail(@RequestParam Integer id) {
		SysNotice notice = sysNoticeService.get(id);
		// An unknown id skips the membership check and the read marking, and returns empty data
		// instead of an error.
		if (Objects.nonNull(notice)) {
			String userId = CurrentUser.getUserIdNonNull();
			// Membership is checked against the project stored on the notice itself, since this
			// handler has no project header.
			SysProjectUser pu = sysProjectUserService.findByProjectIdAndUserId(notice.getProjectId(), userId);
			Assert.notNull(pu, "无项目权限");
			// Opening the detail view counts as reading the notice.
			sysNoticeService.readNotice(id, userId);
		}
		return R.DATA(notice);
	}

	/**
	 * 新增项目公告
	 */
	@ApiLog("新增项目公告")
	@PostMapping("")
	@ActionAccessControl(value = "main_notice_add", name = "添加公告", module = "main_notice")
	public R<?> addSysNotice(@RequestHeader("X-Project-Id") int projectId, @RequestBody SysNotice data) {
		String userId = CurrentUser.getUserIdNonNull();
		// The header's project id replaces any projectId in the body before the membership check
		// and the save.
		data.setProjectId(projectId);
		SysProjectUser pu = sysProjectUserService.findByProjectIdAndUserId(projectId, userId);
		Assert.notNull(pu, "无项目权限");
		data.setScopeId(pu.getScopeId());
		Integer id = sysNoticeService.create(data, userId);
		// The id returned by create is marked read for the author straight away, so the author's
		// own notice does not raise their unread count.
		sysNoticeService.readNotice(id, userId);
		return R.DATA(id);
	}

	/**
	 * 更新项目公告
	 */
	@ApiLog("更新项目公告")
	@PutMapping("")
	@ActionAccessControl(value = "main_notice_edit", name = "修改公告", module = "main_notice")
	public R<Integer> updateSysNotice(@RequestHeader("X-Project-Id") int projectId, @RequestBody SysNotice data) {
		String userId = CurrentUser.getUserIdNonNull();
		// The body's project must equal the header's project. A notice from another project is
		// rejected before any lookup or write.
		Assert.isTrue(projectId == data.getProjectId(), "项目数据异常！");
		SysProjectUser pu = sysProjectUserService.findByProjectIdAndUserId(projectId, userId);
		Assert.notNull(pu, "无项目权限");
		// The scope is taken again from the editor's membership rather than trusted from the body.
		data.setScopeId(pu.getScopeId());
		sysNoticeService.modify(data, userId);
		// The id echoed back is the one sent in the body.
		return R.DATA(data.getId());
	}

	/**
	 * 删除项目公告
	 */
	@ApiLog("删除项目公告")
	@DeleteMapping("")
	@ActionAccessControl(value = "main_notice_del", name = "删除公告", module = "main_notice")
	public R<Integer> deleteSysNotice(@RequestHeader("X-Project-Id") int projectId, Integer id) {
		String userId = CurrentUser.getUserIdNonNull();
		// The stored notice is loaded first so that a missing id and a notice belonging to another
		// project are both rejected before removal.
		SysNotice old = sysNoticeService.get(id);
		Assert.notNull(old, "数据不存在!");
		Assert.isTrue(projectId == old.getProjectId(), "项目数据异常!");
		int ret = sysNoticeService.remove(id, userId, SysNotice.class);
		// Any result other than exactly one affected row fails the request with "数据删除失败".
		Assert.isTrue(ret == 1, "数据删除失败");
		return R.OK();
	}

}
