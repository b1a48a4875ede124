/*
 * Serves per-project parameter records, each found by a project id and a code: the bare parameter
 * map, the full record, a paged list, a save that returns the record id, and a delete. Reads need
 * no action permission, while saving and deleting share one ActionAccessControl key. Before a
 * record is removed, ProjectParamUtil.clearParam is called with that record's project and code.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.model.ProjectParam;
import com.syrotro.station.metadata.service.ProjectParamService;
import com.syrotro.station.metadata.util.ProjectParamUtil;

import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@RestController
@RequestMapping(value = "/api/meta/project/param", produces = MediaType.APPLICATION_JSON_VALUE)
@RequiredArgsConstructor
public class ProjectParamController {

    private final ProjectParamService projectParamService;

    @GetMapping("")
    public R<?> findConfigInPage(@RequestParam Integer projectId, @RequestParam String code) {
        ProjectParam projectParam = projectParamService.findByProjectIdAndCode(projectId, code);
        // When no record matches, an empty map is returned, so callers get an object either way
        // and never null.
        return R.data(Objects.nonNull(projectParam) ? projectParam.getParam() : Map.of());
    }

    @GetMapping("/detail")
    public R<ProjectParam> findConfigDetail(@RequestParam Integer projectId, @RequestParam String code) {
        return R.data(projectParamService.findByProjectIdAndCode(projectId, code));
    }

    @PostMapping("/page")
    public R<PageResult<ProjectParam>> findConfigInPage(@RequestBody PageQuery<ProjectParam> pageQuery) {
        return R.data(projectParamService.pageList(pageQuery));
    }

    @PostMapping
    @ActionAccessControl(value = "metadata_project_param", name = "项目参数配置", module = "metadata_project")
    public R<?> saveConfig(@RequestBody ProjectParam data) {
        // The caller's id goes to the service together with the body, and the id the service
        // returns is the response.
        Integer id = projectParamService.upsert(data, CurrentUser.getUserIdNonNull());
        return R.data(id);
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "metadata_project_param", name = "项目参数配置", module = "metadata_project")
    public R<Integer> deleteConfig(Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        ProjectParam data = projectParamService.get(id);
        // An id that matches no record skips all work and still reports success.
        if (data != null) {
            // clearParam runs before the row is removed, so it has already run even if the removal
            // below fails its one-row check.
            ProjectParamUtil.clearParam(data.getProjectId(), data.getCode());
            int ret = projectParamService.remove(id, userId, ProjectParam.class);
            Assert.isTrue(ret == 1, "数据删除失败");
        }
        return R.OK("数据删除成功");
    }

}
