/*
 * Runs before Spring-proxied methods marked with PermissionedQuery and rewrites the data scope and
 * hospital id of their first ProjectPermission argument. Client accounts get a scope limited to
 * the current project's hospital, with sensitive viewing and reporting enabled. Other accounts get
 * the scope returned by QueryPermissionService, and the chosen hospital is checked against that
 * scope. A failed Assert throws here, so the intercepted query never runs.
 */
package com.syrotro.station.research.aop;

import com.syrotro.station.main.cache.HospitalLocalCache;
import com.syrotro.station.main.common.SysHospitalService;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.easydoc.elasticsearch.search.DataScope;
import org.easydoc.elasticsearch.search.ProjectPermission;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.auth.CurrentProject;
import org.station.core.auth.CurrentUser;
import org.station.core.security.RequestHelper;

@Aspect
@Component
@RequiredArgsConstructor
public class QueryPermissionAop {

    private final QueryPermissionService permissionService;
    private final SysHospitalService hospitalService;

    @Pointcut("@annotation(com.syrotro.station.research.aop.PermissionedQuery)")
    public void queryPointCut() {}

    @Before("queryPointCut()")
    public void resetBaseParamBeforeQuery(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        for (Object arg : args) {
            // Only the first ProjectPermission argument is handled: the client branch returns and
            // the inner branch breaks.
            if (arg instanceof ProjectPermission permission) {
                Integer projectId = permission.projectId();
                if (Objects.isNull(projectId)) {
                    projectId = CurrentProject.projectId();
                }
                // case 1: client
                if (CurrentUser.isClientAccount()) {
                    DataScope scope = new DataScope()
                            .setHospitalId(CurrentProject.hospitalId())
                            .setSensViewable(true)
                            .setSensReportable(true);
                    permission.dataScope(projectId, scope);
                    permission.resetHospitalId(CurrentProject.hospitalId());
                    return;
                }
                // case 2: inner
                Assert.isTrue(projectId > 0, "不合法的项目ID");
                // 数据权限校验
                DataScope scope = permissionService.dataPermissionsInProject(CurrentUser.getUserIdNonNull(), projectId);
                Assert.notNull(scope, "未配置数据权限");
                permission.dataScope(projectId, scope);
                // 医院权限校验
                Integer hospitalId = permission.hospitalId();
                // A null or non-positive hospital id falls back to the one carried by the request;
                // if that is still not positive, no hospital check runs and the permission's
                // hospital id is left unchanged.
                if (!Objects.nonNull(hospitalId) || hospitalId <= 0) {
                    hospitalId = RequestHelper.hospitalIdFromRequest();
                }
                if (Objects.nonNull(hospitalId) && hospitalId> 0) {
                    boolean hospitalOk = true;
                    // An explicit hospital list takes precedence: with list [3,5], hospital 5
                    // passes and hospital 7 fails the assertion below. Without a list, the
                    // hospital's province, city and area are matched against the scope.
                    if (CollectionUtils.isNotEmpty(scope.getHospitalIds())) {
                        hospitalOk = scope.getHospitalIds().contains(hospitalId);
                    } else {
                        HospitalLocalCache.HospitalCore hc = HospitalLocalCache.get(hospitalId);
                        if (Objects.nonNull(hc)) {
                            // 按医院所在的省市区判断
                            hospitalOk = scope.include(hc.prov(), hc.city(), hc.area());
                        }
                    }
                    Assert.isTrue(hospitalOk, "无当前医院数据访问权限");
                    permission.resetHospitalId(hospitalId);
                }
                break;
            }
        }
    }


}
