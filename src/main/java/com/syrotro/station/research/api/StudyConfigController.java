/*
 * Read-only endpoints for study design configurations: a list filtered by source project and a
 * single record fetched by id, both guarded by the same data-view action key.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.elink.model.StudyDesignConfig;
import com.syrotro.station.elink.service.StudyDesignConfigService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

/**
 * 研究组配置管理
 */
@Slf4j
@RestController
@RequestMapping("/api/study/config")
@RequiredArgsConstructor
public class StudyConfigController {

    private final StudyDesignConfigService studyDesignConfigService;

    /**
     * 获取配置列表
     */
    @ActionAccessControl(value = "research_doc_view", name = "数据查看", module = "research_index")
    @PostMapping("/list")
    public R<?> getConfigList(@RequestParam Integer projectId) {
        // The list is a query by example: only sourceProjectId is filled in on the object passed
        // to selectList.
        StudyDesignConfig query = new StudyDesignConfig();
        query.setSourceProjectId(projectId);
        List<StudyDesignConfig> configs = studyDesignConfigService.selectList(query);
        return R.DATA(configs);
    }

    /**
     * 获取指定配置详情
     */
    @ActionAccessControl(value = "research_doc_view", name = "数据查看", module = "research_index")
    @GetMapping("/info")
    public R<?> getDetail(@RequestParam Integer configId) {
        // The service result is returned as is; no existence check is made here for the given
        // configId.
        return R.DATA(studyDesignConfigService.get(configId));
    }

}
