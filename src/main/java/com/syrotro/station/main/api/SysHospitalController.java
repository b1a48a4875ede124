/*
 * Hospital CRUD endpoints that hand each request to SysHospitalService. Add, code upsert, update
 * and delete are gated by ActionAccessControl permissions under MODULE_MAIN_HOSPITAL. Add, update
 * and delete also fill an injected UserOperation with the hospital's id and title for the
 * operation log. This class uses Spring's Assert rather than the station Assert used by the other
 * controllers.
 */
package com.syrotro.station.main.api;

import static com.syrotro.station.main.MainPlugin.MODULE_MAIN_HOSPITAL;

import com.syrotro.station.main.common.SysHospitalService;
import com.syrotro.station.main.common.model.SysHospital;
import com.syrotro.station.main.common.model.SysHospitalIdCode;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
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
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@RestController
@RequestMapping("/api/main/hospital")
@Slf4j
public class SysHospitalController {
    @Autowired
    SysHospitalService service;

    @GetMapping("/pageList")
    public R<PageResult<SysHospital>> pageList(SysHospital query,Integer pageIndex,Integer pageSize) {
        PageResult<SysHospital> pageList = service.pageList(query,pageIndex,pageSize);
        return R.DATA(pageList);
    }

    @GetMapping("/byids")
    public R<List<SysHospital>> getHospitalByIds(@RequestParam List<Integer> ids) {
        return R.DATA(service.findByIds(ids));
    }

    @PostMapping("/add")
    @ActionAccessControl(value = "main_hospital_add", name = "医院添加", module = MODULE_MAIN_HOSPITAL)
    public R<SysHospital> add(@RequestBody SysHospital ent,
                @Operation(operate = "医院添加", target = "医院管理") UserOperation operation) {
        service.add(ent);
        // Filled after the service call, so the log takes whatever id the entity holds once add
        // returns.
        operation.setId(""+ent.getId());
        operation.setTargetTitle(ent.getTitle());
        return R.DATA(ent);
    }

    /**
     * Overloads add on another path. It shares the "main_hospital_edi" permission with update and
     * records no operation log.
     */
    @PostMapping("/code")
    @ActionAccessControl(value = "main_hospital_edi", name = "医院修改", module = MODULE_MAIN_HOSPITAL)
    public R<?> add(@RequestBody SysHospitalIdCode ent) {
        service.upsertHospitalIdCode(ent);
        return R.DATA(ent.getHospitalId());
    }

    @PutMapping("/update")
    @ActionAccessControl(value = "main_hospital_edi", name = "医院修改", module = MODULE_MAIN_HOSPITAL)
    public R<Integer> updateInfo(@RequestBody SysHospital ent,
                @Operation(operate = "医院修改", target = "医院管理") UserOperation operation) {
        Integer result = service.save(ent);
        operation.setId(""+ent.getId());
        operation.setTargetTitle(ent.getTitle());
        return R.DATA(result);
    }

    @DeleteMapping("/delete")
    @ActionAccessControl(value = "main_hospital_del", name = "医院删除", module = MODULE_MAIN_HOSPITAL)
    public R<Integer> delete(Integer id, @Operation(operate = "医院删除", target = "医院管理") UserOperation operation) {
        // Called only for its check; the returned id is discarded.
        CurrentUser.getUserIdNonNull();
        int ret = service.delete(id);
        // Exactly one affected row counts as success. Any other count makes Spring's Assert throw
        // IllegalArgumentException before the log target is set.
        Assert.isTrue(ret == 1,"删除失败");
        operation.targetId(""+id);
        return R.OK("医院删除成功");
    }

}
