/*
 * REST endpoints under /api/esource/hospitalDb that forward paging, listing by hospital, add,
 * update and delete to EsourceHospiatlDbService and wrap the results in R. Every endpoint except
 * the hospital listing requires an ActionAccessControl key derived from
 * MODULE_ESOURCE_HOSPITAL_DB. The add, update and delete endpoints record the affected id on a
 * UserOperation after the service call.
 */
package com.syrotro.station.esource.api;

import static org.station.core.tool.api.R.DATA;

import com.syrotro.station.esource.EsourcePlugin;
import com.syrotro.station.esource.common.EsourceHospiatlDbService;
import com.syrotro.station.esource.common.model.EsourceHospitalDb;
import com.syrotro.station.esource.common.vo.EsourceHospitalDbVo;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/esource/hospitalDb")
public class EsourceHospitalDbController {

    /**
     * Field injection, unlike the constructor injection in the EMR controller; the field is
     * package-private and not final.
     */
    @Autowired
    EsourceHospiatlDbService service;

    @GetMapping(value = "/pageList")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_HOSPITAL_DB,
        name = "医院仓库管理",
        module = EsourcePlugin.MODULE_ESOURCE_HOSPITAL_DB
    )
    public R<PageResult<EsourceHospitalDbVo>> pageList(EsourceHospitalDbVo query, Integer pageIndex, Integer pageSize) {
        PageResult<EsourceHospitalDbVo> pageList = service.pageList(query, pageIndex, pageSize);
        return new R<>(pageList);
    }

    @GetMapping(value = "/list")
    public R<?> getAllHospitalDbs(Integer hospitalId) {
        return DATA(service.findByHospitalId(hospitalId));
    }

    @PostMapping(value = "/add")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_HOSPITAL_DB + "_add",
        name = "医院仓库添加",
        module = EsourcePlugin.MODULE_ESOURCE_HOSPITAL_DB
    )
    public R<EsourceHospitalDb> add(@RequestBody EsourceHospitalDb ent,
        @Operation(operate = "医院仓库添加", target = "医院仓库管理") UserOperation operation) {
        service.add(ent);
        // The id is read back from the same entity instance after add, so any id the service sets
        // on it is what gets logged.
        operation.setId("" + ent.getId());
        return DATA(ent);
    }

    @PutMapping(value = "/update")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_HOSPITAL_DB + "_edit",
        name = "医院仓库修改",
        module = EsourcePlugin.MODULE_ESOURCE_HOSPITAL_DB
    )
    public R<Integer> updateInfo(@RequestBody EsourceHospitalDb ent,
        @Operation(operate = "医院仓库修改", target = "医院仓库管理") UserOperation operation) {
        // Passes the body to save and returns its Integer result; the permission key for this
        // endpoint becomes esource_hospitalDb_edit.
        Integer result = service.save(ent);
        operation.setId("" + ent.getId());
        return DATA(result);
    }

    @DeleteMapping(value = "/delete")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_HOSPITAL_DB + "_del",
        name = "医院仓库删除",
        module = EsourcePlugin.MODULE_ESOURCE_HOSPITAL_DB
    )
    public R<Integer> delete(Integer id,
        @Operation(operate = "医院仓库删除", target = "医院仓库管理") UserOperation operation) {
        Integer result = service.delete(id);
        // A missing id parameter is logged as the text null.
        operation.setId("" + id);
        return DATA(result);
    }

}
