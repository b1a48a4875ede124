/*
 * Stores field mappings per project, event and hospital through the inherited IntIdService calls,
 * with mapper queries for config listings and for hospitals that share a script. modify keeps a
 * group of linked mappings on one script: when an existing script changes, the whole group is
 * switched first, then the edited record is saved. copy clones the released field mappings of one
 * config into another in a single transaction, skipping those the target already holds.
 */
package com.syrotro.station.elink.service;

import com.google.common.collect.Table;
import com.syrotro.station.elink.mapper.FieldMappingMapper;
import com.syrotro.station.elink.model.FieldMapping;
import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.vo.FieldMappingVo;
import com.syrotro.station.elink.vo.LinkedHospital;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

@Service
@Slf4j
public class FieldMappingService extends IntIdService<FieldMapping> {

    /**
     * Project, event and hospital ids are required; the generated id is read back from data after
     * the insert.
     */
    public Integer create(FieldMapping data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");

        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    public void modify(FieldMapping data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");

        FieldMapping origin = get(data.getId());
        Assert.notNull(origin, "需要更新的数据不存在");

        // Only a record that already had a positive script id triggers the group update; giving a
        // script to a record that had none does not.
        boolean scriptChanged = origin.getScriptId() > 0 && !Objects.equals(origin.getScriptId(), data.getScriptId());
        if (scriptChanged) { // 当前操作更新了scriptId字段，关联的多条记录一并更新
            // The group key is linkedId when positive, else the record's own id, so the head and
            // its members resolve to the same key. Example: origin id 9, linkedId 0, script 2
            // changed to 6 gives updateScriptIdForLinked(6, 9); a member with linkedId 9 gives the
            // same call.
            Integer linkedId = origin.getLinkedId() > 0 ? origin.getLinkedId() : origin.getId(); // 更新依据
            int ret = ((FieldMappingMapper) mapper).updateScriptIdForLinked(data.getScriptId(), linkedId);
            log.debug("关联的字段映射脚本更新：count = {}", ret);
        }

        data.setModifyUser(userId);
        // The edited record is saved whether or not the group update ran, and the save must hit
        // exactly one row.
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    public List<FieldMapping> allByConfig(@NonNull MappingConfig config) {
        FieldMapping query = new FieldMapping();
        query.setProjectId(config.getProjectId());
        query.setEventId(config.getEventId());
        query.setHospitalId(config.getHospitalId());

        return selectList(query);
    }

    public List<FieldMappingVo> findInConfig(MappingConfig config) {
        return ((FieldMappingMapper) mapper).findAllInConfig(config);
    }

    public List<LinkedHospital> findScriptLinkable(FieldMapping query) {
        return ((FieldMappingMapper) mapper).findLinkableHospital(query);
    }

    public List<LinkedHospital> findLinkedScripts(@NonNull Integer scriptId) {
        return ((FieldMappingMapper) mapper).findLinkedHospitals(scriptId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void copy(MappingConfig sourceConfig, MappingConfig targetConfig, Table<String, String, Object> releaseTable) {
        // Nothing is copied when the source config has no mappings.
        List<FieldMapping> sourceFms = allByConfig(sourceConfig);
        if (CollectionUtils.isNotEmpty(sourceFms)) {
            List<FieldMapping> targetFms = allByConfig(targetConfig);
            boolean targetIsEmpty = CollectionUtils.isEmpty(targetFms);

            // A mapping passes only if releaseTable holds the exact (domain, field) cell, so a
            // released cell (A, f1) copies A.f1 but not A.f2. Passing mappings are rewritten in
            // place to the target config, and those equal to one already in the target list are
            // dropped.
            List<FieldMapping> fms = sourceFms.stream()
                    .filter(m -> releaseTable.contains(m.getDomainName(), m.getFieldName()))
                    .peek(m -> m.relateToConfig(targetConfig))
                    .filter(m -> targetIsEmpty || !targetFms.contains(m))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(fms)) {
                int records = insertList(fms);
                log.info("拷贝字段简单映射与脚本映射规则: {}条", records);
            }
        }
    }
}
