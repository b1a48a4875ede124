/*
 * REST endpoints for the hospitals a user may access within a project, under
 * /api/main/project/user/hospital. Paging and the department/ward lookup pass straight to
 * SysProjectUserHospitalService. The /all endpoint combines the caller's project-user record from
 * SysProjectUserService with their hospital list to mark and front the main hospital. Writes take
 * the logged-in user's id from CurrentUser: an incoming id picks update over insert, and a delete
 * must remove exactly one row.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysProjectUserHospitalService;
import com.syrotro.station.main.common.SysProjectUserService;
import com.syrotro.station.main.common.model.SysProjectUser;
import com.syrotro.station.main.common.model.SysProjectUserHospital;
import com.syrotro.station.main.common.vo.SysProjectUserHospitalVo;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.R;

@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping({"/api/main/project/user/hospital"})
public class SysProjectUserHospitalController {
    private final SysProjectUserHospitalService userHospitalService;
    private final SysProjectUserService sysProjectUserService;

    @PostMapping({"/page"})
    @ActionAccessControl(
            value = "main_project_user",
            name = "项目用户管理",
            module = "main_project"
    )
    public R<?> getSysProjectUserPage(@RequestBody PageQuery<SysProjectUserHospitalVo> pageQuery) {
        // The page query, filter included, goes to the service unchanged and its result is wrapped
        // as response data.
        return R.DATA(this.userHospitalService.pageList(pageQuery));
    }

    @GetMapping({"/all"})
    public R<?> findUserHospitals(@RequestParam Integer projectId) {
        String userId = CurrentUser.getUserIdNonNull();
        // This record is read only for its main hospital id.
        SysProjectUser pu = sysProjectUserService.findByProjectIdAndUserId(projectId, userId);
        List<SysProjectUserHospitalVo> hospitals = userHospitalService.findAllHospitalByUser(projectId, userId);
        if (!hospitals.isEmpty()) {
            Integer mainHospitalId = pu.getMainHospitalId();
            if (mainHospitalId != null && mainHospitalId > 0) {
                int index = 0;
                for (SysProjectUserHospitalVo hospital : hospitals) {
                    if (mainHospitalId.equals(hospital.getHospitalId())) {
                        hospital.setMainHospital(true);
                        break;
                    }
                    // After the loop, index is the position of the match, or equals the list size
                    // when nothing matched.
                    index++;
                }
                // move the main hospital to the front, if it was found
                if (index > 0 && index < hospitals.size()) {
                    // A swap, not a shift: with main hospital 7 and hospitals [3, 5, 7], the loop
                    // stops at index 2, and the result is [7, 5, 3].
                    Collections.swap(hospitals, 0, index);
                }
            }
        }
        return R.DATA(hospitals);
    }

    @PostMapping({"/hdws"})
    public R<?> findUserHospitalDeptWards(@RequestParam String userId,
                                          @RequestParam Integer projectId,
                                          @RequestParam Integer hospitalId) {
        // Unlike /all, the user here is whichever userId the request names.
        return R.DATA(userHospitalService.findUserHospitalDeptWards(userId, projectId, hospitalId));
    }

    @PostMapping({""})
    @ActionAccessControl(
            value = "main_project_user",
            name = "项目用户管理",
            module = "main_project"
    )
    public R<SysProjectUser> addSysProjectUserHospitals(@RequestBody SysProjectUserHospital data) {
        String userId = CurrentUser.getUserIdNonNull();
        // A non-null id means an existing record to modify; without one a new record is created.
        if (data.getId() != null) {
            userHospitalService.modify(data, userId);
        } else {
            userHospitalService.create(data, userId);
        }
        return R.OK("配置项目用户医院权限成功");
    }

    @DeleteMapping({""})
    @ActionAccessControl(
            value = "main_project_user",
            name = "项目用户管理",
            module = "main_project"
    )
    public R<Integer> deleteSysProjectUserHospital(Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        int ret = userHospitalService.remove(id, userId, SysProjectUserHospital.class);
        // Assert.isTrue throws IllegalArgumentException unless exactly one row was removed; an
        // unknown id returns 0 and fails here.
        Assert.isTrue(ret == 1, "数据删除失败");
        return R.OK("删除项目用户医院科室权限成功");
    }
}
