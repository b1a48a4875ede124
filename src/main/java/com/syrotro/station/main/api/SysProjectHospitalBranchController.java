/*
 * Exposes create, read, update and delete endpoints for project hospital branches under
 * /api/main/project/hospital/branch, passing each request to SysProjectHospitalBranchService. The
 * paged list, create, update and delete endpoints check the same action key as the hospital
 * department endpoints, main_hospital_dept. The all endpoint checks no action key. Create, modify
 * and remove receive the caller's id from CurrentUser.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysProjectHospitalBranchService;
import com.syrotro.station.main.common.model.SysProjectHospitalBranch;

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
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/main/project/hospital/branch")
@RequiredArgsConstructor
public class SysProjectHospitalBranchController {
    /**
     * Injected through the Lombok-generated constructor because the field is final.
     */
    private final SysProjectHospitalBranchService projectHospitalBranchService;

    /**
     * 分页获取院区列表
     */
    @PostMapping("/page")
    @ActionAccessControl(value = "main_hospital_dept", name = "医院科室管理", module = "main_hospital")
    public R<PageResult<SysProjectHospitalBranch>> getSysHospitalBranchPage(@RequestBody PageQuery<SysProjectHospitalBranch> pageQuery) {
        // Paging and filter criteria both arrive in the JSON body, which is why this listing is a
        // POST.
        return R.DATA(projectHospitalBranchService.selectPage(pageQuery));
    }

    /**
     * 获取院区
     */
    @PostMapping("/all")
    public R<?> getProjectHospitalBranchAll(@RequestParam Integer projectId, @RequestParam Integer hospitalId) {
        // Both ids are required request parameters, so a request missing either one is rejected
        // before the service is called.
        return R.DATA(projectHospitalBranchService.findAllInByProjectAndHospital(projectId, hospitalId));
    }

    /**
     * 新增院区
     */
    @PostMapping("")
    @ActionAccessControl(value = "main_hospital_dept", name = "医院科室管理", module = "main_hospital")
    public R<?> addSysProjectHospitalBranch(@RequestBody SysProjectHospitalBranch data) {
        String userId = CurrentUser.getUserIdNonNull();
        // The caller's id is passed with the entity, and the new row's id from create is returned
        // as the response data.
        Integer id = projectHospitalBranchService.create(data, userId);
        return R.DATA(id);
    }

    /**
     * 修改院区
     */
    @PutMapping("")
    @ActionAccessControl(value = "main_hospital_dept", name = "医院科室管理", module = "main_hospital")
    public R<Integer> updateSysProjectHospitalBranch(@RequestBody SysProjectHospitalBranch data) {
        String userId = CurrentUser.getUserIdNonNull();
        // The response carries only a success message; no updated row or count is returned.
        projectHospitalBranchService.modify(data, userId);
        return R.OK("更新医院院区成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "main_hospital_dept", name = "医院科室管理", module = "main_hospital")
    public R<Integer> deleteSysProjectHospitalBranch(Integer id) {
        var userId = CurrentUser.getUserIdNonNull();
        // The entity class is passed so that the service's generic remove knows which table to
        // delete from.
        int ret = projectHospitalBranchService.remove(id, userId, SysProjectHospitalBranch.class);
        // Exactly one deleted row is required; 0 rows, such as for an unknown id, makes Assert
        // throw with this message.
        Assert.isTrue(ret == 1, "数据删除失败");
        return R.OK("删除医院院区成功");
    }
}
