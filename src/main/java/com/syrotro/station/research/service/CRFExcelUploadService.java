/*
 * Stores and pages records of Excel uploads on top of the inherited single-table service. create
 * and modify stamp the acting user and fail unless exactly one row was affected. pageList filters
 * normal-status rows by whichever of creator, project, event and hospital are set, newest first.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.CRFExcelUpload;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

/**
 * @description 表单Excel上传
 */
@Service
public class CRFExcelUploadService extends IntIdService<CRFExcelUpload> {

    /**
     * No field checks are made here, and the returned id is read back from data after the insert.
     */
    public Integer create(@NonNull CRFExcelUpload data, String userId) {
        data.setCreateUser(userId);
        final int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    public void modify(@NonNull CRFExcelUpload data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        data.setModifyUser(userId);
        final int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * Every filter except status is optional. A null or empty value leaves that column
     * unrestricted, so an empty query lists all normal-status uploads.
     */
    private Condition buildQuery(@NonNull CRFExcelUpload query) {
        final Condition condition = new Condition(CRFExcelUpload.class);
        final Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (StringUtils.isNotEmpty(query.getCreateUser())) {
            criteria.andEqualTo("createUser", query.getCreateUser());
        }
        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (Objects.nonNull(query.getEventId())) {
            criteria.andEqualTo("eventId", query.getEventId());
        }
        if (Objects.nonNull(query.getHospitalId())) {
            criteria.andEqualTo("hospitalId", query.getHospitalId());
        }
        return condition;
    }

    public PageResult<CRFExcelUpload> pageList(@NonNull PageQuery<CRFExcelUpload> pageQuery) {
        final CRFExcelUpload query = pageQuery.getOrDefaultQuery(CRFExcelUpload::new);
        final Condition condition = buildQuery(query);
        // Sorts by createTime descending so the latest uploads come first on each page.
        condition.orderBy("createTime").desc();
        return selectPage(condition, pageQuery);
    }
}
