/*
 * Manages which hospitals take part in a project, with endpoints under /api/main/project/hospital
 * that call SysProjectHospitalService. The paged and full lists return SysProjectHospitalVo, while
 * create, update and delete work on the SysProjectHospital entity. Each write endpoint takes the
 * caller's id from CurrentUser, calls the service, and then records the affected id on the
 * injected UserOperation for the operation log.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysProjectHospitalService;
import com.syrotro.station.main.common.model.SysProjectHospital;
import com.syrotro.station.main.common.vo.SysProjectHospitalVo;

import java.util.List;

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
@RequestMapping("/api/main/project/hospital")
@RequiredArgsConstructor
public class SysProjectHospitalController {
    /**
     * Final field injected through the Lombok-generated constructor.
     */
    private final SysProjectHospitalService sysProjectHospitalService;

    /**
     * 分页获取项目参与医院列表
     */
    @PostMapping("/page")
    @ActionAccessControl(value = "main_project_hospital", name = "项目医院管理", module = "main_project")
    public R<PageResult<SysProjectHospitalVo>> getSysProjectHospitalPage(@RequestBody PageQuery<SysProjectHospitalVo> pageQuery) {
        // The page request and its filter criteria arrive in the JSON body as a PageQuery typed on
        // the view object.
        return R.DATA(sysProjectHospitalService.pageList(pageQuery));
    }

    /**
     * 获取项目参与医院集合
     */
    @PostMapping("/all")
    public R<List<SysProjectHospitalVo>> getProjectHospitalAll(@RequestParam Integer projectId) {
        // Every participating hospital for the given project is returned in one list, with no
        // paging and no action-key check.
        return R.DATA(sysProjectHospitalService.allHospitalInProject(projectId));
    }

    /**
     * 新增项目参与医院
     */
    @PostMapping("")
    @ActionAccessControl(value = "main_project_hospital", name = "项目医院管理", module = "main_project")
    public R<SysProjectHospital> addSysProjectHospital(@RequestBody SysProjectHospital data,
                                                       @Operation(operate = "新增了", target = "参与单位") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The id returned by create goes only into the operation log. The response body is a
        // success message even though the declared type names SysProjectHospital.
        Integer id = sysProjectHospitalService.create(data, userId);
        operation.targetId("" + id);
        return R.OK("新增参与单位成功");
    }

    /**
     * 修改项目参与医院
     */
    @PutMapping("")
    @ActionAccessControl(value = "main_project_hospital", name = "项目医院管理", module = "main_project")
    public R<Integer> updateSysProjectHospital(@RequestBody SysProjectHospital data,
                                               @Operation(operate = "更新了", target = "参与单位") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        sysProjectHospitalService.modify(data, userId);
        // The logged target id is taken from the request body, since modify's result is not kept.
        operation.targetId("" + data.getId());
        return R.OK("更新参与单位成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "main_project_hospital", name = "项目医院管理", module = "main_project")
    public R<Integer> deleteSysProjectHospital(Integer id,
                                               @Operation(operate = "删除了", target = "参与单位") UserOperation operation) {
        var userId = CurrentUser.getUserIdNonNull();
        // Passing SysProjectHospital.class tells the service's generic remove which entity to
        // delete.
        int ret = sysProjectHospitalService.remove(id, userId, SysProjectHospital.class);
        // The delete must affect exactly one row, or Assert throws with this message and no log
        // target is set.
        Assert.isTrue(ret == 1, "数据删除失败");
        // The target id is recorded only after the count check passes.
        operation.targetId("" + id);
        return R.OK("删除参与单位成功");
    }
}
