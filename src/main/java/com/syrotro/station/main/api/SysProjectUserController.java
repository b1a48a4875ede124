/*
 * Manages users' project memberships. It covers looking up the regions and hospitals a member may
 * see, listing, creating, changing and deleting memberships, and bulk-importing them from an xlsx
 * sheet. System accounts skip membership checks and see all regions and hospitals. Other users
 * need a membership row for the project, and its province, city, area and hospital lists narrow
 * what they see. The import first parses the whole workbook into one value object per row and
 * project id. It then groups them by project, resolves role names to ids through
 * SysProjectRoleService, and adds each entry through SysProjectUserService.
 */
package com.syrotro.station.main.api;

import cn.hutool.core.util.NumberUtil;

import com.syrotro.station.main.common.SysHospitalService;
import com.syrotro.station.main.common.SysProjectRoleService;
import com.syrotro.station.main.common.SysProjectUserHospitalService;
import com.syrotro.station.main.common.SysProjectUserService;
import com.syrotro.station.main.common.model.SysHospital;
import com.syrotro.station.main.common.model.SysProjectRole;
import com.syrotro.station.main.common.model.SysProjectUser;
import com.syrotro.station.main.common.model.SysUser;
import com.syrotro.station.main.common.vo.SysProjectUserVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.LabelValue;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.ExportUtils;

@Slf4j
@RestController
@RequestMapping("/api/main/project/user")
@RequiredArgsConstructor
public class SysProjectUserController {

    private final SysHospitalService hospitalService;
    private final SysProjectUserService sysProjectUserService;
    private final SysProjectRoleService projectRoleService;
    /**
     * Used only when deleting a membership, to clear that user's hospital links in the project
     * first.
     */
    private final SysProjectUserHospitalService sysProjectUserHospitalService;

    @GetMapping("/regions")
    public R<List<LabelValue>> getHospitalRegions(@RequestParam Integer projectId) {
        // System accounts get the full region tree without any membership lookup, so projectId is
        // ignored for them.
        if (CurrentUser.isSysAccount()) {
            return R.DATA(hospitalService.findRegionsTree());
        }

        String userId = CurrentUser.getUserIdNonNull();
        SysProjectUser pu = sysProjectUserService.findByProjectIdAndUserId(projectId, userId);
        Assert.notNull(pu, "无项目权限");

        // Hospitals are chosen by the member's province, city, area and hospital id lists, and the
        // region dictionary is built from just those hospitals.
        List<SysHospital> hospitals = hospitalService.findHospitals(pu.provCodes(), pu.cityCodes(),
                pu.areaCodes(), pu.hospitalIds());
        return R.DATA(hospitalService.buildDics(hospitals));
    }

    @GetMapping("/hospitals")
    public R<List<SysHospital>> getHospitals(@RequestParam Integer projectId,
                                             @RequestParam String provCode,
                                             @RequestParam String cityCode,
                                             @RequestParam String areaCode) {
        if (CurrentUser.isSysAccount()) {
            return R.DATA(hospitalService.findByAreaCode(provCode, cityCode, areaCode));
        }

        String userId = CurrentUser.getUserIdNonNull();
        SysProjectUser pu = sysProjectUserService.findByProjectIdAndUserId(projectId, userId);
        Assert.notNull(pu, "无项目权限");
        List<Integer> hospitalIds = pu.hospitalIds();
        List<SysHospital> hospitals;
        // A member with explicit hospital ids sees only those hospitals inside the requested area,
        // with no area check. A member with none must pass the area check and then sees every
        // hospital in that area.
        if (!hospitalIds.isEmpty()) {
            hospitals = hospitalService.findByIdsAndArea(hospitalIds, provCode, cityCode, areaCode);
        } else {
            Assert.isTrue(pu.check(provCode, cityCode, areaCode), "无当前区域权限");
            hospitals = hospitalService.findByAreaCode(provCode, cityCode, areaCode);
        }
        return R.DATA(hospitals);
    }

    @PostMapping("/page")
    public R<PageResult<SysProjectUserVo>> getSysProjectUserPage(@RequestBody PageQuery<SysProjectUserVo> pageQuery) {
        return R.DATA(sysProjectUserService.pageList(pageQuery));
    }

    /**
     * 项目下所有用户
     */
    @PostMapping("/list")
    public R<List<SysProjectUserVo>> findProjectUsersAll(@RequestParam Integer projectId) {
        return R.DATA(sysProjectUserService.findAllByProject(projectId));
    }

    @PostMapping("/all")
    public R<List<SysUser>> getProjectUsers(@RequestParam Integer projectId) {
        return R.DATA(sysProjectUserService.allProjectUsers(projectId));
    }

    @PostMapping("")
    @ActionAccessControl(value = "main_project_user", name = "项目用户管理", module = "main_project")
    public R<?> addSysProjectUser(@RequestBody SysProjectUser data) {
        Integer id = sysProjectUserService.create(data, CurrentUser.getUserIdNonNull());
        return R.DATA(id);
    }

    @PutMapping("")
    @ActionAccessControl(value = "main_project_user", name = "项目用户管理", module = "main_project")
    public R<?> updateSysProjectUser(@RequestBody SysProjectUser data) {
        sysProjectUserService.modify(data, CurrentUser.getUserIdNonNull());
        return R.DATA(data.getId());
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "main_project_user", name = "项目用户管理", module = "main_project")
    public R<Integer> deleteSysProjectUser(@RequestParam Integer id) {
        SysProjectUser pu = sysProjectUserService.get(id);
        // A missing id fails here, before any hospital links are touched.
        Assert.notNull(pu, "数据不存在");
        // 删除用户在该项目下关联的医院
        sysProjectUserHospitalService.deleteUserHospitals(pu.getProjectId(), pu.getUserId());
        int ret = sysProjectUserService.deleteById(id);
        // Any count other than exactly one deleted row is reported as a failure, after the
        // hospital links are already gone.
        Assert.isTrue(ret == 1, "数据删除失败");
        return R.OK();
    }

    @PostMapping("/add")
    @ActionAccessControl(value = "main_project_user_create", name = "新增项目用户", module = "main_setting")
    public R<?> addProjectUser(@RequestBody SysProjectUserVo data) {
        // Passes true as the third argument, where the bulk import passes false.
        Integer id = sysProjectUserService.addProjectUser(data, CurrentUser.getUserIdNonNull(), true);
        return R.DATA(id);
    }

    @PostMapping("/modify")
    @ActionAccessControl(value = "main_project_user_modify", name = "修改项目用户", module = "main_setting")
    public R<?> modifyProjectUser(@RequestBody SysProjectUserVo data) {
        Integer id = sysProjectUserService.modifyProjectUser(data, CurrentUser.getUserIdNonNull());
        return R.DATA(id);
    }

    @PostMapping("/remove")
    @ActionAccessControl(value = "main_project_user_remove", name = "删除项目用户", module = "main_setting")
    public R<?> removeProjectUser(@RequestParam Integer id) {
        sysProjectUserService.removeProjectUser(id, CurrentUser.getUserIdNonNull());
        return R.OK();
    }

    @PostMapping("/multiadd")
    @ActionAccessControl(value = "main_project_user", name = "项目用户管理", module = "main_project")
    public R<?> multiImportProjectUser(@RequestParam("file") MultipartFile file) throws IOException {
        String userId = CurrentUser.getUserIdNonNull();
        Assert.isTrue(file != null && !file.isEmpty(), "文件为空");
        String contentType = file.getContentType();
        String fileName = file.getOriginalFilename();
        Assert.isTrue(StringUtils.isNotBlank(fileName), "文件名为空");
        String postfix = ExportUtils.getPostfix(fileName);
        // Both the file name extension and the declared content type must match xlsx. A correctly
        // named file sent with another content type is refused.
        Assert.isTrue("xlsx".equals(postfix)
                && "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(contentType), "只支持xlsx的文件格式");
        // 创建文件实例
        List<SysProjectUserVo> userList;
        // The workbook is closed as soon as parsing finishes. Every row is parsed before any user
        // is added, so a parse failure adds nobody.
        try (XSSFWorkbook wb = new XSSFWorkbook(file.getInputStream())) {
            userList = parseFile(wb);
        }
        userList.stream().collect(Collectors.groupingBy(SysProjectUser::getProjectId))
                .forEach((projectId, items) -> {
                    // 所有角色
                    List<SysProjectRole> roles = projectRoleService.getAllByProjectId(projectId);
                    // Maps role name to role id for this project. Two roles with the same name
                    // make Collectors.toMap throw IllegalStateException.
                    Map<String, Integer> roleMap = roles.stream().collect(Collectors.toMap(SysProjectRole::getName, SysProjectRole::getId));
                    for (SysProjectUserVo item : items) {
                        // Role names in the cell are split on ASCII or full-width commas, unknown
                        // names are dropped, and the matched ids are rejoined with commas. With
                        // roles A→7 and B→9, the cell "A，C，B" becomes "7,9".
                        String roleIds = Arrays.stream(item.getRoleIds().split("[,，]")).filter(StringUtils::isNotBlank)
                                .map(roleMap::get).filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(","));
                        // An entry whose role names all fail to match is skipped without error and
                        // not added.
                        if (StringUtils.isNotBlank(roleIds)) {
                            item.setRoleIds(roleIds);
                            sysProjectUserService.addProjectUser(item, userId, false);
                        }
                    }
                });

        // The count reports parsed entries, one per row and project id, including those skipped
        // for unmatched roles.
        return R.data(userList.size(), "批量导入项目用户成功");
    }

    /**
     * Reads the first sheet into value objects, with row 0 as the header. Columns 0 to 8 hold
     * project ids, role names, user name, real name, phone, sensitive flag, hospital id, branch
     * name and department name. One object is built for each project id in a row, and all of them
     * share that row's other fields.
     */
    public List<SysProjectUserVo> parseFile(XSSFWorkbook wb) throws IOException {
        // 数据起始行（行号从0开始）
        int dataRowStart = 1;
        XSSFSheet sheet = wb.getSheetAt(0);
        int lastRowNum = sheet.getLastRowNum();
        // getLastRowNum is zero-based, so a sheet holding only the header row gives 0 and fails
        // this check.
        Assert.isTrue(lastRowNum >= dataRowStart, "数据行为空");
        // 500 is only the initial capacity; the list grows past it.
        List<SysProjectUserVo> userList = new ArrayList<>(500);
        for (int i = dataRowStart; i <= lastRowNum; i++) {
            XSSFRow row = sheet.getRow(i);
            // Rows absent from the sheet are skipped. A present row with a blank project id, role,
            // user name or real name stops parsing, and every row after it is ignored.
            if (Objects.nonNull(row)) {
                String idStr = ExportUtils.getValue(row.getCell(0));
                String roles = ExportUtils.getValue(row.getCell(1));
                String userName = ExportUtils.getValue(row.getCell(2));
                String realName = ExportUtils.getValue(row.getCell(3));
                String phone = ExportUtils.getValue(row.getCell(4));
                String sensitive = ExportUtils.getValue(row.getCell(5));
                String hospitalId = ExportUtils.getValue(row.getCell(6));
                String branchName = ExportUtils.getValue(row.getCell(7));
                String deptName = ExportUtils.getValue(row.getCell(8));
                if (!StringUtils.isNoneBlank(idStr, roles, userName, realName)) {
                    break;
                }

                // A cell of "3，5" yields two entries, for projects 3 and 5. A non-numeric id
                // throws NumberFormatException and aborts the import.
                Arrays.stream(idStr.split("[,，]")).filter(StringUtils::isNotBlank)
                        .forEach(id -> {
                            int projectId = Integer.parseInt(id);
                            SysProjectUserVo item = new SysProjectUserVo();
                            item.setProjectId(projectId);
                            item.setRoleIds(roles);
                            item.setUserName(userName);
                            item.setRealName(realName);
                            item.setPhone(phone);
                            // Only the exact text 是 marks the user as having sensitive data; any
                            // other value, or a blank cell, gives false.
                            item.setSensitiveData(StringUtils.isNotBlank(sensitive) && "是".equals(sensitive));
                            item.setScopeWithTest(false);
                            // The hospital id must be an integer string. Otherwise it stays unset,
                            // and the branch and department cells are ignored as well, since they
                            // are read only inside this branch.
                            if (StringUtils.isNotBlank(hospitalId) && NumberUtil.isInteger(hospitalId)) {
                                item.setHospitalId(Integer.valueOf(hospitalId));
                                if (StringUtils.isNotBlank(branchName)) {
                                    // Full-width commas become ASCII ones, so "A，B" becomes "A,B".
                                    item.setBranchName(branchName.replaceAll("，", ","));
                                }
                                if (StringUtils.isNotBlank(deptName)) {
                                    item.setDeptName(deptName.replaceAll("，", ","));
                                }
                            }

                            userList.add(item);
                        });
            }
        }

        return userList;
    }
}
