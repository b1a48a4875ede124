/*
 * Links hospitals to projects. create requires project and hospital ids and refuses a pair that is
 * already linked; modify checks the ids and updates. Both listing methods use the mapper's
 * selectVoList: pageList pages it, allHospitalInProject returns every hospital in one project.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.mapper.SysProjectHospitalMapper;
import com.syrotro.station.main.common.model.SysProjectHospital;
import com.syrotro.station.main.common.vo.SysProjectHospitalVo;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

@Service
public class SysProjectHospitalService extends IntIdService<SysProjectHospital> {

    /**
     * 添加记录
     * @param data
     * @return
     */
    @Override
    public Integer create(@NonNull SysProjectHospital data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");
        // Assert.isNull throws when checkExists finds a row, so a hospital cannot be added twice
        // to one project; modify does not repeat this check.
        Assert.isNull(checkExists(data.getProjectId(), data.getHospitalId()), "医院已存在于当前项目");
        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * Queries by project and hospital id and returns the first match, or null when none exists.
     */
    private SysProjectHospital checkExists(Integer projectId, Integer hospitalId) {
        SysProjectHospital query = new SysProjectHospital();
        query.setProjectId(projectId);
        query.setHospitalId(hospitalId);
        List<SysProjectHospital> items = this.selectList(query);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * 修改记录
     * @param data
     */
    @Override
    public void modify(@NonNull SysProjectHospital data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");
        data.setModifyUser(userId);
        int ret = this.update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 分页查询列表
     * @param pageQuery
     * @return
     */
    public PageResult<SysProjectHospitalVo> pageList(@NonNull PageQuery<SysProjectHospitalVo> pageQuery) {
        SysProjectHospitalVo query = pageQuery.getOrDefaultQuery(SysProjectHospitalVo::new);
        // 查询分页
        return this.selectPageWithSelector(pageQuery, () -> ((SysProjectHospitalMapper) mapper).selectVoList(query));
    }

    /**
     * Same mapper query as pageList, but unpaged and filtered only by projectId.
     */
    public List<SysProjectHospitalVo> allHospitalInProject(@NonNull Integer projectId){
        SysProjectHospitalVo query = new SysProjectHospitalVo();
        query.setProjectId(projectId);
        return ((SysProjectHospitalMapper) mapper).selectVoList(query);
    }
}
