/*
 * Serves project templates under /api/meta/project/template: listing a page, creating and
 * deleting, each delegated to ProjectTemplateService. Create and delete are guarded by the
 * "metadata_project" action control, pass the current user's id to the service, and fill the
 * injected operation record with the ids to log.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.model.ProjectTemplate;
import com.syrotro.station.metadata.service.ProjectTemplateService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/api/meta/project/template")
public class ProjectTemplateController {

    private final ProjectTemplateService projectTemplateService;

    /**
     * Reads the page query from the JSON body and wraps the service's page result in R.DATA.
     */
    @PostMapping("/page")
    public R<PageResult<ProjectTemplate>> getProjectTemplatePage(@RequestBody PageQuery<ProjectTemplate> pageQuery){
        return R.DATA(projectTemplateService.pageList(pageQuery));
    }

    @PostMapping(value = "")
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<?> addProjectTemplate(@RequestBody ProjectTemplate data, @Operation(operate = "新增了", target = "项目模版")UserOperation operation) {
        String userId= CurrentUser.getUserIdNonNull();
        // The service returns the new template's id, which is then logged as the operation target.
        Integer id=projectTemplateService.create(data,userId);
        // The project id comes from the posted data; "" + id turns a null id into "null".
        operation.projectId(data.getProjectId()).targetId(""+id);
        return R.OK("新增项目模版成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> deleteProjectTemplate(Integer id, @Operation(operate = "删除了", target = "项目模版")UserOperation operation) {
        String userId= CurrentUser.getUserIdNonNull();
        int ret = projectTemplateService.remove(id, userId, ProjectTemplate.class);
        // Any count other than 1 throws IllegalArgumentException with the given message, so the
        // operation target is not set and no success is returned.
        Assert.isTrue(ret==1,"数据删除失败");
        operation.targetId(""+id);
        return R.OK("删除项目模版成功");
    }

}
