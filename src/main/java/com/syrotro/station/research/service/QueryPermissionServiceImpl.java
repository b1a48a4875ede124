/*
 * Builds the data scope that limits what a user may query in a project, based on the user's
 * project membership. A missing membership fails the call. Scoped members get hospital ids and
 * province, city and area codes from the membership itself. Other members get their main hospital
 * plus the hospitals, branches and departments listed in their per-hospital rows, and the
 * sensitive-view flag is copied in both cases.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.main.common.SysProjectUserHospitalService;
import com.syrotro.station.main.common.SysProjectUserService;
import com.syrotro.station.main.common.model.SysProjectUser;
import com.syrotro.station.main.common.model.SysProjectUserHospital;
import com.syrotro.station.research.aop.QueryPermissionService;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.easydoc.elasticsearch.search.DataHospitalScope;
import org.easydoc.elasticsearch.search.DataScope;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.util.Assert;

@Service
@RequiredArgsConstructor
public class QueryPermissionServiceImpl implements QueryPermissionService {

    private final SysProjectUserService projectUserService;

    private final SysProjectUserHospitalService projectUserHospitalService;

    @Override
    public DataScope dataPermissionsInProject(String userId, Integer projectId) {
        SysProjectUser pu = this.projectUserService.findByProjectIdAndUserId(projectId, userId);
        Assert.notNull(pu, "无项目权限");

        DataScope scope = new DataScope();
        // 用户是否有脱敏权限
        scope.setSensViewable(pu.getSensitiveData());
        // 数据权限划分
        if (pu.scoped()) {
            // scope 使用
            List<Integer> hospitalIds = pu.hospitalIds();
            if (!hospitalIds.isEmpty()) {
                scope.setHospitalIds(Set.copyOf(hospitalIds));
                // A single hospital is also set as the scope's hospital id, so a list [7] sets
                // both the set {7} and the id 7.
                if (hospitalIds.size() == 1) {
                    scope.setHospitalId(hospitalIds.get(0));
                }

            }
            // Region codes are set even when the hospital list is empty.
            scope.setProvCodes(Set.copyOf(pu.provCodes()));
            scope.setCityCodes(Set.copyOf(pu.cityCodes()));
            scope.setAreaCodes(Set.copyOf(pu.areaCodes()));
        } else {
            //local 使用
            scope.setMainHospitalId(pu.getMainHospitalId());
            List<Integer> hospitalIds = List.of();
            List<DataHospitalScope> hospitalScopes = List.of();
            List<SysProjectUserHospital> puhs = this.projectUserHospitalService.findUserHospitals(userId, projectId);
            if (!puhs.isEmpty()) {
                // Null and non-positive hospital ids are dropped and duplicates merged, so rows
                // for hospitals 5, 5 and 0 give [5].
                hospitalIds = puhs.stream().map(SysProjectUserHospital::getHospitalId)
                        .filter(hospitalId -> hospitalId != null && hospitalId > 0)
                        .distinct().toList();
                // 只有一家医院时才细分院区和科室
                if (hospitalIds.size() == 1) {
                    // Each row that names branches or departments adds one branch/department
                    // scope; rows that name neither add nothing, so the result may be empty.
                    hospitalScopes = puhs.stream().flatMap(puh -> {
                        Set<String> branchNames = puh.branchNames();
                        Set<String> deptNames = puh.deptNames();
                        if (branchNames.isEmpty() && deptNames.isEmpty()) {
                            return Stream.empty();
                        }
                        return Stream.of(DataHospitalScope.of(branchNames, deptNames));
                    }).toList();
                }
            }
            if (!hospitalIds.isEmpty()) {
                scope.setHospitalIds(Set.copyOf(hospitalIds));
                if (hospitalIds.size() == 1) {
                    scope.setHospitalId(hospitalIds.get(0));
                    // Branch/department scopes are attached only alongside a single hospital id.
                    // With no rows or no valid ids, the scope keeps only the main hospital and the
                    // sensitive flag.
                    if (!hospitalScopes.isEmpty()) {
                        scope.setHospitalScopes(hospitalScopes);
                    }
                }
            }
        }

        return scope;
    }
}
