/*
 * Serves create, read, update and delete endpoints for a project's custom output configurations,
 * all delegated to CustomOutputConfigService. It offers a paged list, a full list for one project,
 * a detail lookup by id, and create, update and delete. Each write endpoint passes the caller's id
 * from CurrentUser to the service, and no operation log is recorded here.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.model.CustomOutputConfig;
import com.syrotro.station.research.service.CustomOutputConfigService;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentProject;
import org.station.core.auth.CurrentUser;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

/**
 * 输出配置
 *
 */
@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/api/research/custom/output")
public class CustomOutputConfigController {

    private final CustomOutputConfigService outputConfigService;

    /**
     * 输出配置分页
     * @param pageQuery 查询参数
     * @return 分页结果
     */
    @PostMapping("/page")
    public R<PageResult<CustomOutputConfig>> getCustomOutputConfigPage(@RequestBody PageQuery<CustomOutputConfig> pageQuery) {
        // The page query is passed through unchanged. Paging and filtering happen in the service.
        return R.DATA(outputConfigService.pageList(pageQuery));
    }


    /**
     * 输出清单
     *
     * @return 清单
     */
    @GetMapping("/all")
    public R<List<CustomOutputConfig>> getCustomOutputConfigAll(@RequestParam(required = false) Integer projectId) {
        // If no projectId is given, the current project from the request context is used.
        projectId = Objects.isNull(projectId) ? CurrentProject.projectId() : projectId;
        return R.DATA(outputConfigService.findAllByProject(projectId));
    }

    @GetMapping("/detail")
    public R<CustomOutputConfig> getCustomOutputConfigDetail(@RequestParam Integer id) {
        // Looks the config up by id alone, without a project or user check here.
        return R.DATA(outputConfigService.get(id));
    }

    @PostMapping("")
    public R<?> addCustomOutputConfig(@RequestBody CustomOutputConfig data) {
        String userId = CurrentUser.getUserIdNonNull();
        // The service assigns the new id, which is returned as the response data.
        Integer id = outputConfigService.create(data, userId);
        return R.DATA(id);
    }

    @PutMapping("")
    public R<Integer> updateCustomOutputConfig(@RequestBody CustomOutputConfig data) {
        String userId = CurrentUser.getUserIdNonNull();
        outputConfigService.modify(data, userId);
        // Returns the id from the request body, not a value read back from the service.
        return R.DATA(data.getId());
    }

    @DeleteMapping("")
    public R<Integer> deleteCustomOutputConfig(Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        int ret = outputConfigService.remove(id, userId, CustomOutputConfig.class);
        // Any affected-row count other than exactly 1 throws IllegalArgumentException with this
        // message. The success message is returned only after exactly one row is removed.
        Assert.isTrue(ret == 1, "数据删除失败");
        return R.OK("数据删除成功");
    }

}
