/*
 * Serves the REST endpoints under /api/research/study/config for paging, reading, creating,
 * updating, enabling or disabling, and deleting study-group configurations. Each handler delegates
 * to PatientStudyConfigService. The write handlers require the study-config action code and pass
 * the current user ID to the service. They set the affected ID on the injected UserOperation audit
 * entry only after the service call returns, so a failing call leaves no target ID set. The page
 * and detail reads carry no action code.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.model.PatientStudyConfig;
import com.syrotro.station.research.service.PatientStudyConfigService;
import com.syrotro.station.research.vo.PatientStudyConfigVo;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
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
@RequiredArgsConstructor
@RequestMapping("/api/research/study/config")
public class PatientStudyConfigController {

    private final PatientStudyConfigService studyConfigService;

    /**
     * The page query, holding its PatientStudyConfig filter and paging fields, goes to pageList
     * unchanged.
     */
    @PostMapping("/page")
    public R<PageResult<PatientStudyConfig>> getPatientStudyConfigPage(@RequestBody PageQuery<PatientStudyConfig> pageQuery) {
        return R.DATA(studyConfigService.pageList(pageQuery));
    }
    @GetMapping("/{id}")
    public R<PatientStudyConfigVo> getPatientStudyConfigDetail(@PathVariable Integer id) {
        // Returns the view object, not the bare entity, so callers get the config with its nested
        // study information.
        return R.DATA(studyConfigService.findById(id));
    }

    @PostMapping("")
    @ActionAccessControl(value = "research_study_config", name = "研究组配置", module = "research_admin")
    public R<PatientStudyConfig> addPatientStudyConfig(@RequestBody PatientStudyConfigVo configVo,
         @Operation(operate = "新增了", target = "研究组配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();

        // create returns the new ID. That ID becomes the audit target, but the response carries
        // only the success message.
        Integer id = studyConfigService.create(configVo, userId);

        operation.targetId(id + "");
        return R.OK("新增研究组配置成功");
    }

    @PutMapping("")
    @ActionAccessControl(value = "research_study_config", name = "研究组配置", module = "research_admin")
    public R<Integer> updatePatientStudyConfig(@RequestBody PatientStudyConfigVo configVo,
        @Operation(operate = "更新了", target = "研究组配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();

        // The audit target is taken from the ID in the request body after modify returns.
        studyConfigService.modify(configVo, userId);

        operation.targetId(configVo.getId() + "");
        return R.OK("更新研究组配置成功");
    }

    @PutMapping("/enable")
    @ActionAccessControl(value = "research_study_config", name = "研究组配置", module = "research_admin")
    public R<Integer> enablePatientStudyConfig(@RequestBody PatientStudyConfig config,
         @Operation(operate = "更新了", target = "研究组配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();

        // A fresh entity is built with only the ID, enabled flag and modifying user, so no other
        // field from the body is forwarded to update. Either required value missing throws
        // NullPointerException.
        PatientStudyConfig entity = new PatientStudyConfig();
        entity.setId(Objects.requireNonNull(config.getId(), "ID为空"));
        entity.setEnabled(Objects.requireNonNull(config.getEnabled(), "状态值为空"));
        entity.setModifyUser(userId);

        int ret = studyConfigService.update(entity);
        // The update must report exactly one affected row. A result of 0, for example for an
        // unknown ID, makes Assert throw with the update-failed message.
        Assert.isTrue(ret == 1, "数据更新失败");

        operation.targetId(config.getId() + "");
        return R.OK("更新研究组启用/禁用状态成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "research_study_config", name = "研究组配置", module = "research_admin")
    public R<Integer> deletePatientStudyConfig(Integer id,
        @Operation(operate = "删除了", target = "研究组配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();

        // remove receives the entity class along with the ID and user, and it must report exactly
        // one row removed, otherwise Assert throws.
        int ret = studyConfigService.remove(id, userId, PatientStudyConfig.class);
        Assert.isTrue(ret == 1, "数据删除失败");

        operation.targetId(id + "");
        return R.OK("删除研究组配置成功");
    }

}
