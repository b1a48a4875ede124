/*
 * Serves the REST endpoints under /api/research/study/data that list a project's study-group
 * configs, page through the data one config describes, and queue a study export. The page handler
 * loads the config by ID and takes its PatientStudyInfo, which PatientStudyDataService uses with
 * the search param. A config saved through the config endpoints is therefore needed before its
 * data can be paged. The export handler passes the param and current user to the data service and
 * records the returned task ID on the audit entry.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.aop.PermissionedQuery;
import com.syrotro.station.research.model.PatientStudyConfig;
import com.syrotro.station.research.param.PatientStudyOutputParam;
import com.syrotro.station.research.param.PatientStudySearchParam;
import com.syrotro.station.research.service.PatientStudyConfigService;
import com.syrotro.station.research.service.PatientStudyDataService;
import com.syrotro.station.research.study.PatientStudyInfo;
import com.syrotro.station.research.vo.PatientStudyConfigVo;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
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
@RequiredArgsConstructor
@RequestMapping("/api/research/study/data")
public class PatientStudyDataController {

    private final PatientStudyConfigService studyConfigService;
    private final PatientStudyDataService studyDataService;

    @GetMapping("/configs")
    @ActionAccessControl(value = "research_study_data", name = "研究组数据", module = "research_study")
    public R<List<PatientStudyConfig>> getPatientStudyConfigAll(@RequestParam Integer projectId) {
        // projectId is a required query parameter, and every config the service finds for that
        // project is returned.
        return R.DATA(studyConfigService.findAllByProject(projectId));
    }

    @PermissionedQuery
    @PostMapping("/page")
    @ActionAccessControl(value = "research_study_data", name = "研究组数据", module = "research_study")
    public R<?> getPatientStudyDataInPage(@RequestBody PatientStudySearchParam param) {
        // A missing config ID throws NullPointerException with the given message before any
        // lookup.
        Integer configId = Objects.requireNonNull(param.getConfigId(), "配置ID为空");

        // The stored study information of the loaded config, not anything in the request, defines
        // how the data service builds the page.
        PatientStudyConfigVo configVo = studyConfigService.findById(configId);
        PatientStudyInfo studyInfo = configVo.getConfig();

        return R.DATA(studyDataService.findDataByPage(param, studyInfo));
    }

    /**
     * 提交研究组数据导出，转到导出任务
     */
    @PermissionedQuery
    @PostMapping("/exp")
    public R<?> addPatientStudyDataExtTask(@RequestBody PatientStudyOutputParam param,
         @Operation(operate = "新增了", target = "研究组导出") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();

        // The service returns the created export task's ID. It is used only as the audit target,
        // and the response carries the success message.
        Integer id = studyDataService.addOutputTaskForStudy(param, userId);

        operation.targetId(id + "");
        return R.OK("导出任务添加成功");
    }

}
