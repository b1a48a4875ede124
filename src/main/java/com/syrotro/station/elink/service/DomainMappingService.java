/*
 * Stores domain mappings per project, event and hospital through the inherited IntIdService calls,
 * with mapper queries for config listings and for hospitals that share a script. modify keeps a
 * group of linked mappings on one script: when an existing script changes, the whole group is
 * switched first, then the edited record is saved. copy clones the released domain mappings of one
 * config into another in a single transaction, skipping those the target already holds.
 */
package com.syrotro.station.elink.service;

import com.google.common.collect.Table;
import com.syrotro.station.elink.mapper.DomainMappingMapper;
import com.syrotro.station.elink.model.DomainMapping;
import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.vo.DomainMappingVo;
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
public class DomainMappingService extends IntIdService<DomainMapping> {

    /**
     * Project, event and hospital ids are required; the generated id is read back from data after
     * the insert.
     */
    public Integer create(DomainMapping data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");

        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    public void modify(DomainMapping data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");

        DomainMapping origin = get(data.getId());
        Assert.notNull(origin, "需要更新的数据不存在");

        // Only a record that already had a positive script id triggers the group update; giving a
        // script to a record that had none does not.
        boolean scriptChanged = origin.getScriptId() > 0 && !Objects.equals(origin.getScriptId(), data.getScriptId());
        if (scriptChanged) { // 当前操作更新了scriptId字段，关联的多条记录一并更新
            // The group key is linkedId when positive, else the record's own id, so the head of a
            // group and its members resolve to the same key. Example: origin id 7, linkedId 0,
            // script 3 changed to 5 gives updateScriptIdForLinked(5, 7); a member with linkedId 7
            // gives the same call.
            Integer linkedId = origin.getLinkedId() > 0 ? origin.getLinkedId() : origin.getId(); // 更新依据
            int ret = ((DomainMappingMapper) mapper).updateScriptIdForLinked(data.getScriptId(), linkedId);
            log.debug("关联的分组域映射脚本更新：count = {}", ret);
        }

        data.setModifyUser(userId);
        // The edited record is saved whether or not the group update ran, and the save must hit
        // exactly one row.
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    public List<DomainMapping> allByConfig(@NonNull MappingConfig config) {
        DomainMapping query = new DomainMapping();
        query.setProjectId(config.getProjectId());
        query.setEventId(config.getEventId());
        query.setHospitalId(config.getHospitalId());

        return selectList(query);
    }

    public List<DomainMappingVo> findInConfig(MappingConfig config) {
        return ((DomainMappingMapper) mapper).findAllInConfig(config);
    }

    public List<LinkedHospital> findScriptLinkable(DomainMapping query) {
        return ((DomainMappingMapper) mapper).findLinkableHospital(query);
    }

    public List<LinkedHospital> findLinkedScripts(@NonNull Integer scriptId) {
        return ((DomainMappingMapper) mapper).findLinkedHospitals(scriptId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void copy(MappingConfig sourceConfig, MappingConfig targetConfig, Table<String, String, Object> releaseTable) {
        // Nothing is copied when the source config has no mappings.
        List<DomainMapping> sourceDms = allByConfig(sourceConfig);
        if (CollectionUtils.isNotEmpty(sourceDms)) {
            List<DomainMapping> targetDms = allByConfig(targetConfig);
            boolean targetIsEmpty = CollectionUtils.isEmpty(targetDms);

            // Keeps the mappings whose domain name is a row of releaseTable and rewrites them in
            // place to the target config. It then drops any that the target list already contains
            // by equals, a check that runs on the re-targeted objects. Example: with released rows
            // A only, source mappings for A and B, and target already holding the A mapping,
            // nothing is inserted.
            List<DomainMapping> dms = sourceDms.stream()
                    .filter(m -> releaseTable.containsRow(m.getDomainName()))
                    .peek(m -> m.relateToConfig(targetConfig))
                    .filter(m -> targetIsEmpty || !targetDms.contains(m))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(dms)) {
                int records = insertList(dms);
                log.info("拷贝分组域简单映射与脚本映射规则: {}条", records);
            }
        }
    }
}
