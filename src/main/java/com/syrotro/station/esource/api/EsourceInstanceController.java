/*
 * Serves REST endpoints under /api/esource/instance to page, add, update, delete and initialize
 * instance records, each passing its work to the injected EsourceInstanceService. Every endpoint
 * carries an ActionAccessControl key built from the instance module constant, and the four write
 * endpoints fill the injected UserOperation log entry with the affected id after the service call
 * returns. Results go back wrapped in R, through its constructor for paging and through DATA
 * elsewhere.
 */
package com.syrotro.station.esource.api;

import static org.station.core.tool.api.R.DATA;

import com.syrotro.station.esource.EsourcePlugin;
import com.syrotro.station.esource.common.EsourceInstanceService;
import com.syrotro.station.esource.common.model.EsourceInstance;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/esource/instance")
public class EsourceInstanceController {
    /**
     * Field injection, so Spring sets this package-private field after the object is built and the
     * class declares no constructor for it.
     */
    @Autowired
    EsourceInstanceService service;

    /**
     * Listing uses the bare module key, while the write endpoints append _add, _edit, _del or
     * _init, so each action can be granted on its own.
     */
    @GetMapping(value = "/pageList")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_INSTANCE,
        name = "EMR实例管理",
        module = EsourcePlugin.MODULE_ESOURCE_INSTANCE)
    public R<PageResult<EsourceInstance>> pageList(EsourceInstance query, Integer pageIndex, Integer pageSize) {
        // Query fields bind from request parameters; absent paging values arrive as null.
        PageResult<EsourceInstance> pageList = service.pageList(query, pageIndex, pageSize);
        return new R<>(pageList);
    }

    @PostMapping(value = "/add")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_INSTANCE + "_add",
        name = "EMR实例添加",
        module = EsourcePlugin.MODULE_ESOURCE_INSTANCE)
    public R<EsourceInstance> add(@RequestBody EsourceInstance ent,
        @Operation(operate = "EMR实例添加", target = "EMR实例管理") UserOperation operation) {
        // Unlike update, the service's result is not returned; the reply is the request entity
        // itself.
        service.add(ent);
        // Read after add, so the log records the id the entity holds once the service returns.
        operation.setId("" + ent.getId());
        return DATA(ent);
    }

    @PutMapping(value = "/update")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_INSTANCE + "_edit",
        name = "EMR实例修改",
        module = EsourcePlugin.MODULE_ESOURCE_INSTANCE)
    public R<Integer> updateInfo(@RequestBody EsourceInstance ent,
        @Operation(operate = "EMR实例修改", target = "EMR实例管理") UserOperation operation) {
        Integer result = service.save(ent);
        // The logged id comes from the request body, so it is whatever the client sent, including
        // null.
        operation.setId("" + ent.getId());
        return DATA(result);
    }

    @DeleteMapping(value = "/delete")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_INSTANCE + "_del",
        name = "EMR实例删除",
        module = EsourcePlugin.MODULE_ESOURCE_INSTANCE)
    public R<Integer> delete(Integer id, @Operation(operate = "EMR实例删除", target = "EMR实例管理") UserOperation operation) {
        Integer result = service.delete(id);
        // Logged whatever the delete returns; a missing id becomes the text "null".
        operation.setId("" + id);
        return DATA(result);
    }

    /**
     * The id is bound from a request parameter rather than the body, so a missing value arrives as
     * null.
     */
    @PostMapping(value = "/initInstanceDb")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_INSTANCE + "_init",
        name = "EMR实例初始化",
        module = EsourcePlugin.MODULE_ESOURCE_INSTANCE)
    public R<Integer> initInstanceDb(Integer id,
        @Operation(operate = "EMR实例初始化", target = "EMR实例管理") UserOperation operation) {
        // Resolved before initInstanceDb runs, so the current user is looked up ahead of any
        // database work.
        CurrentUser.getUserIdNonNull();
        Integer result = service.initInstanceDb(id);
        // This entry records the instance id passed in.
        operation.setId("" + id);
        // The service's Integer result is returned unchanged; its meaning is set by
        // initInstanceDb.
        return DATA(result);
    }
}
