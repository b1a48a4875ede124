/*
 * Maintains department entries tied to a project and hospital. Create and modify require both ids
 * before writing. findAllInByProjectAndHospital turns the matching rows into label/value pairs.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.model.SysProjectHospitalDept;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.LabelValue;

@Service
public class SysProjectHospitalDeptService extends IntIdService<SysProjectHospitalDept>  {

    /**
     * 添加记录
     * @param data
     * @return
     */
    @Override
    public Integer create(@NonNull SysProjectHospitalDept data, String userId) {
        // Both ids are required, but no duplicate check is made before insertOne.
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");
        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 修改记录
     * @param data
     */
    @Override
    public void modify(@NonNull SysProjectHospitalDept data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");
        data.setModifyUser(userId);
        int ret = update(data);
        // Any row count other than 1 raises IllegalArgumentException, so an id matching no row
        // fails here.
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    public List<LabelValue> findAllInByProjectAndHospital(@NonNull Integer projectId, @NonNull Integer hospitalId){
        SysProjectHospitalDept query = new SysProjectHospitalDept();
        query.setProjectId(projectId);
        query.setHospitalId(hospitalId);
        // Each row becomes LabelValue(deptLabel, deptName); Stream.toList returns an unmodifiable
        // list, empty when nothing matches.
        return selectList(query).stream().map(o -> new LabelValue(o.getDeptLabel(), o.getDeptName())).toList();
    }
}
