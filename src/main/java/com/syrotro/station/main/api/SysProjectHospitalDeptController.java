/*
 * Manages hospital departments within a project, with endpoints under
 * /api/main/project/hospital/dept that call SysProjectHospitalDeptService. The paged list, create,
 * update and delete endpoints check the action key main_hospital_dept. Create and update record
 * both the row id and the department name on the injected UserOperation, so the log names the
 * department, while delete records only the id. Every write passes the caller's id from
 * CurrentUser to the service.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysProjectHospitalDeptService;
import com.syrotro.station.main.common.model.SysProjectHospitalDept;

import lombok.RequiredArgsConstructor;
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
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/main/project/hospital/dept")
@RequiredArgsConstructor
public class SysProjectHospitalDeptController {
    /**
     * Final field injected through the Lombok-generated constructor.
     */
    private final SysProjectHospitalDeptService sysProjectHospitalDeptService;

    /**
     * 分页获取医院科室列表
     */
    @PostMapping("/page")
    @ActionAccessControl(value = "main_hospital_dept", name = "医院科室管理", module = "main_hospital")
    public R<PageResult<SysProjectHospitalDept>> getSysHospitalDeptPage(@RequestBody PageQuery<SysProjectHospitalDept> pageQuery) {
        // The JSON body carries both the paging settings and the filter entity, which is why this
        // listing is a POST.
        return R.DATA(sysProjectHospitalDeptService.selectPage(pageQuery));
    }

    /**
     * 获取科室
     */
    @PostMapping("/all")
    public R<?> getProjectHospitalDeptWards(@RequestParam Integer projectId, @RequestParam Integer hospitalId) {
        // Returns every department for one project and hospital pair. Both parameters are
        // required, and no action key is checked here.
        return R.DATA(sysProjectHospitalDeptService.findAllInByProjectAndHospital(projectId, hospitalId));
    }

    /**
     * 新增科室
     */
    @PostMapping("")
    @ActionAccessControl(value = "main_hospital_dept", name = "医院科室管理", module = "main_hospital")
    public R<SysProjectHospitalDept> addSysHospitalDept(@RequestBody SysProjectHospitalDept data,
                                                        @Operation(operate = "新增了", target = "医院科室") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The new id from create becomes the log target, but the response only carries a success
        // message.
        Integer id = sysProjectHospitalDeptService.create(data, userId);
        operation.targetId("" + id);
        // The title comes from the request body's deptName, not from a reloaded row, so it is
        // whatever the client sent.
        operation.setTargetTitle(data.getDeptName());
        return R.OK("新增医院科室成功");
    }

    /**
     * 修改科室
     */
    @PutMapping("")
    @ActionAccessControl(value = "main_hospital_dept", name = "医院科室管理", module = "main_hospital")
    public R<Integer> updateSysHospitalDept(@RequestBody SysProjectHospitalDept data,
                                            @Operation(operate = "更新了", target = "医院科室") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        sysProjectHospitalDeptService.modify(data, userId);
        // Both the id and the name logged here are taken from the request body, since modify's
        // result is discarded.
        operation.targetId("" + data.getId());
        operation.setTargetTitle(data.getDeptName());
        return R.OK("更新医院科室成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "main_hospital_dept", name = "医院科室管理", module = "main_hospital")
    public R<Integer> deleteSysHospitalDept(Integer id, @Operation(operate = "删除了", target = "医院科室")
    UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The entity class tells the generic remove which table the id belongs to.
        int ret = sysProjectHospitalDeptService.remove(id, userId, SysProjectHospitalDept.class);
        // Exactly one row must be deleted; otherwise Assert throws and the operation gets no
        // target id.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId("" + id);
        return R.OK("删除医院科室成功");
    }
}
