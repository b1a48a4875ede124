/*
 * Reads one script document by id and creates new ones, returning the new record's id as the
 * response data.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.model.ScriptInfo;
import com.syrotro.station.elink.service.ScriptInfoService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

/**
 * 脚本文档
 */
@Slf4j
@RestController
@RequestMapping(value = "/api/elink/scriptinfo", produces = MediaType.APPLICATION_JSON_VALUE)
@RequiredArgsConstructor
public class ScriptInfoController {

    private final ScriptInfoService scriptInfoService;

    /**
     * 查询脚本实体
     *
     * @param id 实体ID
     * @return 响应结果
     */
    @GetMapping("")
    public R<ScriptInfo> findScriptInfo(@RequestParam Integer id) {
        // The lookup carries no access annotation, unlike create, and returns whatever get yields
        // for the id.
        return R.DATA(scriptInfoService.get(id));
    }

    /**
     * 创建脚本
     *
     * @param data 新实体
     * @return 响应结果
     */
    @PostMapping(value = "")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<Integer> createScriptInfo(@RequestBody ScriptInfo data) {
        // The caller's id is resolved before create runs, and the value create returns becomes the
        // response body.
        String userId = CurrentUser.getUserIdNonNull();
        return R.DATA(scriptInfoService.create(data, userId));
    }
}
