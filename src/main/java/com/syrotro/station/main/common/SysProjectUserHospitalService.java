/*
 * Manages which hospitals a user is linked to within a project. Lookups, a paged VO listing and a
 * per-project hospital listing come from the inherited mapper or custom mapper queries. Links can
 * be created or updated one at a time, bulk replaced by the deprecated createList, or deleted for
 * a user in a project, with or without a hospital filter. create and modify require project, user
 * and hospital ids and exactly one affected row.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.mapper.SysProjectUserHospitalMapper;
import com.syrotro.station.main.common.model.SysProjectUserHospital;
import com.syrotro.station.main.common.vo.SysProjectUserHospitalVo;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.util.Assert;

@Service
@RequiredArgsConstructor
@Slf4j
public class SysProjectUserHospitalService extends IntIdService<SysProjectUserHospital> {
    public List<SysProjectUserHospital> findUserHospitals(String userId, Integer projectId) {
        SysProjectUserHospital query = new SysProjectUserHospital();
        query.setUserId(userId);
        query.setProjectId(projectId);
        return selectList(query);
    }

    public PageResult<SysProjectUserHospitalVo> pageList(@NonNull PageQuery<SysProjectUserHospitalVo> pageQuery) {
        SysProjectUserHospitalVo query = pageQuery.getOrDefaultQuery(SysProjectUserHospitalVo::new);
        // The query VO is passed unchanged to the custom selectVoList inside the paging selector.
        return selectPageWithSelector(pageQuery, () -> ((SysProjectUserHospitalMapper) mapper).selectVoList(query));
    }

    public List<SysProjectUserHospitalVo> findAllHospitalByUser(@NonNull Integer projectId, @NonNull String userId) {
        return ((SysProjectUserHospitalMapper) mapper).selectHospitalForUserInProject(projectId, userId);
    }

    @Deprecated
    public void createList(List<SysProjectUserHospital> datas, String userId) {
        // An empty or null list does nothing, so nothing is deleted either.
        if (CollectionUtils.isEmpty(datas)) return;
        SysProjectUserHospital first = datas.get(0);
        Integer projectId = first.getProjectId();
        String dataUserId = first.getUserId();
        Integer hospitalId = first.getHospitalId();
        deleteUserHospitals(first.getProjectId(), dataUserId, hospitalId);

        datas.forEach(i->{
            i.setCreateUser(userId);
        });
        int rets = insertList(datas);
        log.debug("添加 项目 {} 用户 {} 医院 {} 的权限配置: {} 个", projectId, dataUserId, hospitalId, rets);
    }

    /**
     * Requires project, user and hospital ids, and the insert must affect exactly one row; the
     * generated id is read back from data.
     */
    public Integer create(SysProjectUserHospital data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getUserId(), "用户ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");
        data.setCreateUser(userId);

        int ret = this.insertOne(data);
        Assert.isTrue(ret == 1, "操作失败");
        return data.getId();
    }

    /**
     * Also requires the record id, and the update must affect exactly one row.
     */
    public void modify(SysProjectUserHospital data, String userId) {
        Assert.notNull(data.getId(), "ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getUserId(), "用户ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");
        data.setCreateUser(userId);

        int ret = this.update(data);
        Assert.isTrue(ret == 1, "操作失败");
    }


    /**
     * Deletes the rows that match the entity built from the three keys, and logs how many were
     * removed.
     */
    public void deleteUserHospitals(@NonNull Integer projectId, @NonNull String userId, @NonNull Integer hospitalId) {
        SysProjectUserHospital removed = new SysProjectUserHospital(projectId, userId, hospitalId);

        int rets = mapper.delete(removed);
        log.debug("删除 项目 {} 用户 {} 医院 {} 的权限配置: {} 个", projectId, userId, hospitalId, rets);
    }

    /**
     * Broader than the three-key form: it removes the user's links to every hospital in the
     * project.
     */
    public void deleteUserHospitals(@NonNull Integer projectId, @NonNull String userId) {
        SysProjectUserHospital removed = new SysProjectUserHospital();
        removed.setProjectId(projectId);
        removed.setUserId(userId);

        int rets = mapper.delete(removed);
        log.debug("删除 项目 {} 用户 {} 的权限配置: {} 个", projectId, userId, rets);

    }

    /**
     * Same lookup as findUserHospitals, narrowed to one hospital.
     */
    public List<SysProjectUserHospital> findUserHospitalDeptWards(String userId, Integer projectId, Integer hospitalId) {
        SysProjectUserHospital query = new SysProjectUserHospital();
        query.setProjectId(projectId);
        query.setUserId(userId);
        query.setHospitalId(hospitalId);
        return selectList(query);
    }
}
