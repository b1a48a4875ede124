/*
 * REST endpoints under /api/elink/loadconfig read and maintain data load configurations through
 * SourceLoadConfigService, and list table fields through EsourceEmrDbService. The create, update
 * and delete endpoints share the elink_loadconfig_manage access control. Each of those writes
 * fetches the current user id first, passes it to the service, and then records the affected id
 * with operation.targetId.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.model.SourceLoadConfig;
import com.syrotro.station.elink.service.SourceLoadConfigService;
import com.syrotro.station.elink.vo.SourceLoadConfigVo;
import com.syrotro.station.esource.common.EsourceEmrDbService;

import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easyloader.mysql.load.LoadConfig;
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
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/elink/loadconfig")
@AllArgsConstructor
public class SourceLoadConfigController {
    private final SourceLoadConfigService sourceLoadConfigService;
    private final EsourceEmrDbService emrDbService;

    @PostMapping("/all")
    public R<?> getDataSourceConfigAll() {
        return R.DATA(sourceLoadConfigService.getAll());
    }

    /**
     * The path segment goes unchanged to instantByType as the type key, the same lookup that the
     * /tables endpoint uses.
     */
    @PostMapping("/{diseaseType}")
    public R<?> getLoadConfig(@PathVariable("diseaseType") String diseaseType) {
        return R.DATA(sourceLoadConfigService.instantByType(diseaseType));
    }


    @GetMapping("/dict")
    public R<?> getAsDict() {
        return R.DATA(sourceLoadConfigService.getAsDict());
    }

    /**
     * sourceType has no annotation, so Spring binds it from an optional request parameter of that
     * name; a missing parameter arrives as null and is passed to instantByType as is.
     */
    @PostMapping("/tables")
    public R<?> getTablesInDataSourceConfig(String sourceType) {
        LoadConfig config = sourceLoadConfigService.instantByType(sourceType);
        // When no config resolves for the type, the endpoint answers with an empty list instead of
        // failing; otherwise all of the config's table names go to getTableFieldByNames in one
        // call.
        if (config != null) {
            return R.DATA(emrDbService.getTableFieldByNames(config.allTableNames()));
        }
        return R.DATA(Collections.emptyList());
    }

    @PostMapping("")
    @ActionAccessControl(value = "elink_loadconfig_manage", name = "数据加载配置", module = "elink_loadconfig")
    public R<SourceLoadConfig> addDataSourceConfig(@RequestBody SourceLoadConfigVo data,
                                                   @Operation(operate = "新增了", target = "数据加载配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        Integer id = sourceLoadConfigService.create(data, userId);
        // id + "" turns the returned Integer into text, which gives "null" if create returned
        // null; this line is only reached after create returns.
        operation.targetId(id + "");
        return R.OK("新增数据加载配置成功");
    }

    @PutMapping("")
    @ActionAccessControl(value = "elink_loadconfig_manage", name = "数据加载配置", module = "elink_loadconfig")
    public R<Integer> updateDataSourceConfig(@RequestBody SourceLoadConfigVo data,
                                             @Operation(operate = "更新了", target = "数据加载配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        sourceLoadConfigService.modify(data, userId);
        // The logged target comes from the id in the request body, not from anything modify
        // returns.
        operation.targetId(data.getId() + "");
        return R.OK("更新数据加载配置成功");
    }


    @DeleteMapping("")
    @ActionAccessControl(value = "elink_loadconfig_manage", name = "数据加载配置", module = "elink_loadconfig")
    public R<Integer> deleteDataSourceConfig(Integer id,
                                             @Operation(operate = "删除了", target = "数据加载配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // remove reports a count, and the assertion accepts exactly 1, so 0 or any larger count
        // throws IllegalArgumentException with the message and the operation never gets a target
        // id.
        int ret = sourceLoadConfigService.remove(id, userId, SourceLoadConfig.class);
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId(id + "");
        return R.OK("删除数据加载配置成功");
    }
}
