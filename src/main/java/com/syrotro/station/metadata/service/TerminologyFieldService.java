/*
 * Manages terminology fields for a project, event and hospital, each linked to a TerminologyRule
 * by ruleId. createList is the batch path: it loads existing fields for the first item's project
 * and hospital, then handles each incoming item in turn. An item is either skipped, matched to an
 * existing field that is repointed to a new rule from TerminologyRuleService, or created from
 * scratch together with its rule. The lookups merge hospital-specific rows with rows stored under
 * hospital -1 and drop duplicates by the value objects' equality.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.mapper.TerminologyFieldMapper;
import com.syrotro.station.metadata.model.TerminologyField;
import com.syrotro.station.metadata.model.TerminologyRule;
import com.syrotro.station.metadata.vo.TerminologyFieldRuleVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

/**
 * TerminologyFieldService
 */
@RequiredArgsConstructor
@Service
public class TerminologyFieldService extends IntIdService<TerminologyField> {

    private final TerminologyRuleService terminologyRuleService;


    /**
     * 创建数据
     *
     * @param data   数据
     * @param userId 用户ID
     * @return Id
     */
    public Integer create(TerminologyField data, String userId) {
        // Project, event and hospital are required; create does not look for an existing field
        // with the same keys.
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");
        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }


    /**
     * 批量创建数据
     *
     * @param fieldRuleVos 术语字段规则列表
     * @param userId 用户ID
     * @return [创建数量，修改数量]
     */
    @Transactional(rollbackFor = Exception.class)
    public int[] createList(List<TerminologyFieldRuleVo> fieldRuleVos, String userId) {
        // The whole batch runs in one transaction that rolls back on any exception, so a failure
        // undoes the rules and fields already written; an empty input returns {0, 0}.
        if (CollectionUtils.isEmpty(fieldRuleVos)) {
            return new int[]{0, 0};
        }
        // 获取原始数据
        TerminologyField param = fieldRuleVos.get(0);
        // The first item's projectId and hospitalId define the comparison set for the whole batch,
        // and every later item is matched against that same set.
        List<TerminologyFieldRuleVo> origins = listAllInProject(param);

        // 创建新记录
        int ccount = 0;
        int mcount = 0;
        for (TerminologyFieldRuleVo ruleVo : fieldRuleVos) {
            // Matching uses TerminologyFieldRuleVo equality; -1 means no existing field matched.
            int idx = origins.indexOf(ruleVo);
            TerminologyRule rule = new TerminologyRule();
            BeanUtils.copyProperties(ruleVo, rule, "id");
            // The rule part is copied without its id; an item whose rule fields are all empty is
            // skipped and counted nowhere.
            if (rule.allEmpty()) continue;
            // 原来有相同字段
            if (idx > -1) {
                // 规则未改变跳过
                TerminologyFieldRuleVo origin = origins.get(idx);
                // Giving the new rule the old rule's id makes TerminologyRuleService.create store
                // it as originId and insert a fresh row, so the old rule is kept as history.
                rule.setId(origin.getRuleId());
                TerminologyRule originRule = new TerminologyRule();
                BeanUtils.copyProperties(origin, originRule, "id");
                // If the rule content is unchanged, nothing is written for this item.
                if (rule.equals(originRule)) continue;
                // 新建规则
                Integer ruleId = terminologyRuleService.create(rule, userId);
                origin.setRuleId(ruleId);
                // 已有相同医院的术语字段则进行修改
                if (Objects.equals(origin.getHospitalId(), ruleVo.getHospitalId())) {
                    modify(origin, userId);
                    mcount++;
                } else {
                    // Clearing the id makes create insert a new row rather than reuse the matched
                    // one's id.
                    origin.setId(null);
                    origin.setHospitalId(ruleVo.getHospitalId());
                    create(origin, userId);
                    ccount++;
                }
            } else {
                // 原来没有任何字段，则新建
                Integer ruleId = terminologyRuleService.create(rule, userId);
                // The new rule id is set on the incoming item, which is then saved as the field
                // itself.
                ruleVo.setRuleId(ruleId);
                // 新建字段并关联规则
                create(ruleVo, userId);
                ccount++;
            }
        }
        // Returned as {created, modified}.
        return new int[]{ccount, mcount};
    }


    /**
     * 修改数据
     *
     * @param data   数据
     * @param userId 用户ID
     */
    public void modify(TerminologyField data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");
        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }


    /**
     * 根据项目ID获得项目下的术语字段列表
     *
     * @param param 项目ID
     * @return 术语字段和术语规则列表
     */
    public List<TerminologyFieldRuleVo> listAllInProject(@NonNull TerminologyField param) {
        Integer projectId = Objects.requireNonNull(param.getProjectId(), "项目ID为空");
        Integer hospitalId = param.getHospitalId();
        // A positive hospital id adds that hospital's rows to the hospital -1 rows; the HashSet
        // drops items that are equal under the value object's equals and loses query order. A null
        // or non-positive id returns only the -1 rows.
        if (Objects.nonNull(hospitalId) && hospitalId > 0) {
            List<TerminologyFieldRuleVo> tfr1 = ((TerminologyFieldMapper) mapper).findAllByIds(projectId, hospitalId);
            List<TerminologyFieldRuleVo> tfr2 = ((TerminologyFieldMapper) mapper).findAllByIds(projectId, -1);
            Set<TerminologyFieldRuleVo> frSet = new HashSet<>(tfr1);
            frSet.addAll(tfr2);
            return new ArrayList<>(frSet);
        }
        return ((TerminologyFieldMapper) mapper).findAllByIds(projectId, -1);
    }


    /**
     * 根据项目ID获得项目下的术语字段列表
     *
     * @param projectId 项目ID
     * @return 术语字段和术语规则列表
     */
    public List<TerminologyFieldRuleVo> listFieldsInProject(@NonNull Integer projectId, Integer hospitalId) {
        // This is the same merge as listAllInProject, with the ids passed directly.
        if (Objects.nonNull(hospitalId) && hospitalId > 0) {
            List<TerminologyFieldRuleVo> tfr1 = ((TerminologyFieldMapper) mapper).findAllByIds(projectId, hospitalId);
            List<TerminologyFieldRuleVo> tfr2 = ((TerminologyFieldMapper) mapper).findAllByIds(projectId, -1);
            Set<TerminologyFieldRuleVo> frSet = new HashSet<>(tfr1);
            frSet.addAll(tfr2);
            return new ArrayList<>(frSet);
        }
        return ((TerminologyFieldMapper) mapper).findAllByIds(projectId, -1);
    }


    /**
     * 获取字段字典信息列表
     *
     * @param projectId 项目ID
     * @param hospitalId 医院ID
     * @return 术语字段列表
     */
    public List<TerminologyField> findFieldsByIds(@NonNull Integer projectId, Integer hospitalId) {
        TerminologyField query = new TerminologyField();
        query.setProjectId(projectId);
        // The hospital -1 rows are always read first; the same query object is then reused with
        // the caller's hospital id.
        query.setHospitalId(-1);
        List<TerminologyField> fields1 = select(query);
        if (Objects.nonNull(hospitalId) && hospitalId > 0) {
            query.setHospitalId(hospitalId);
            List<TerminologyField> fields2 = select(query);
            // If the hospital has no rows of its own, the -1 list is returned in query order;
            // otherwise the merged set is returned unordered.
            if(CollectionUtils.isNotEmpty(fields2)){
                Set<TerminologyField> fieldSet = new HashSet<>(fields2);
                fieldSet.addAll(fields1);
                return new ArrayList<>(fieldSet);
            } else {
                return fields1;
            }
        }
        return fields1;
    }

}
