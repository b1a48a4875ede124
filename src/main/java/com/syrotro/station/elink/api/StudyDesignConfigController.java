/*
 * REST endpoints under /api/elink/studydesign manage study design configurations tied to a project
 * and run their scripts through StudyDesignConfigService. Create and update first look up the
 * project in SysProjectService and copy its parent id into sourceProjectId, so that field is
 * always set by the server and never taken from the request body. Every endpoint except /detail
 * carries the elink_studydesign access control. Create, update and delete record the affected id
 * on the UserOperation only after the service call returns.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.model.StudyDesignConfig;
import com.syrotro.station.elink.service.StudyDesignConfigService;
import com.syrotro.station.main.common.SysProjectService;
import com.syrotro.station.main.common.model.SysProject;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/elink/studydesign")
@AllArgsConstructor
public class StudyDesignConfigController {
    private final StudyDesignConfigService studyDesignConfigService;
    private final SysProjectService sysProjectService;

    @PostMapping("/detail")
    public R<?> fetchDetailDQCRules(@RequestParam Integer projectId) {
        // Only projectId is set on the object handed to selectList.
        StudyDesignConfig config = new StudyDesignConfig();
        config.setProjectId(projectId);
        List<StudyDesignConfig> configs = this.studyDesignConfigService.selectList(config);
        // A project may have at most one design. With 0 matches the data is null, with 1 it is
        // that config, and with 2 or more the assertion throws IllegalArgumentException carrying
        // the configuration-error message.
        Assert.isTrue(configs.size() < 2, "研究设计配置错误");
        return R.DATA(configs.isEmpty() ? null : configs.get(0));
    }

    @PostMapping("")
    @ActionAccessControl(value = "elink_studydesign", name = "研究设计", module = "elink_etl")
    public R<StudyDesignConfig> addStudyDesignConfig(@RequestBody StudyDesignConfig data,
                                                     @Operation(operate = "新增了", target = "研究设计") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // A missing projectId throws NullPointerException before any lookup. The found project's
        // parent id then overwrites whatever sourceProjectId the client sent, and this has to
        // happen before create so that create receives the derived value.
        SysProject project = sysProjectService.get(Objects.requireNonNull(data.getProjectId()));
        data.setSourceProjectId(project.getParentId());
        Integer id = studyDesignConfigService.create(data, userId);
        operation.targetId(id + "");
        return R.OK("新增研究设计成功");
    }

    @PutMapping("")
    @ActionAccessControl(value = "elink_studydesign", name = "研究设计", module = "elink_etl")
    public R<Integer> updateStudyDesignConfig(@RequestBody StudyDesignConfig data,
                                              @Operation(operate = "更新了", target = "研究设计") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // Same derivation as on create, repeated here so an update cannot set sourceProjectId
        // apart from the project's parent.
        SysProject project = sysProjectService.get(Objects.requireNonNull(data.getProjectId()));
        data.setSourceProjectId(project.getParentId());
        studyDesignConfigService.modify(data, userId);
        operation.targetId(data.getId() + "");
        return R.OK("更新研究设计成功");
    }


    @DeleteMapping("")
    @ActionAccessControl(value = "elink_studydesign", name = "研究设计", module = "elink_etl")
    public R<Integer> deleteStudyDesignConfig(Integer id,
                                              @Operation(operate = "删除了", target = "研究设计") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // Exactly one affected row is required; any other count throws IllegalArgumentException
        // and skips setting the log target.
        int ret = studyDesignConfigService.remove(id, userId, StudyDesignConfig.class);
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId(id + "");
        return R.OK("删除研究设计成功");
    }



    @PostMapping("/test")
    @ActionAccessControl(value = "elink_studydesign", name = "研究设计", module = "elink_etl")
    public R<?> testStudyDesignScript(@RequestParam Integer id) {
        // An id with no config makes requireNonNull throw NullPointerException before executeOne
        // runs; otherwise the endpoint returns whatever executeOne yields.
        StudyDesignConfig config = studyDesignConfigService.get(id);
        return R.DATA(studyDesignConfigService.executeOne(Objects.requireNonNull(config)));
    }

    @PostMapping("/trans")
    @ActionAccessControl(value = "elink_studydesign", name = "研究设计", module = "elink_etl")
    public R<?> transStudyDesignData(@RequestParam Integer id) {
        StudyDesignConfig config = studyDesignConfigService.get(id);
        // The transform is started with the looked-up config, and the endpoint answers with a
        // fixed message saying it is running in the background rather than with any result of the
        // transform.
        studyDesignConfigService.executeTransform(Objects.requireNonNull(config));
        return R.OK("数据转换后台运行中");
    }
}
