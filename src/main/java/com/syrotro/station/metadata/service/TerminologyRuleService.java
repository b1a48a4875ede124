/*
 * Keeps terminology rules as a chain of records. create never updates a rule in place: it inserts
 * a new row that points back through originId to the rule it replaces. findLatestHistory walks
 * that chain backwards from a given rule.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.TerminologyRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

/**
 * TerminologyRuleService
 */
@Service
public class TerminologyRuleService extends IntIdService<TerminologyRule> {


    /**
     * 创建术语规则
     *
     * @param data   数据内容
     * @param userId 用户ID
     * @return ID
     */
    public Integer create(@NonNull TerminologyRule data, String userId) {
        Assert.isTrue(!data.allEmpty(), "术语规则内容为空");
        Integer originId = data.getId();
        // A caller-supplied id is treated as the predecessor: it moves to originId and is cleared,
        // so the insert creates a new row.
        if (Objects.nonNull(originId)) {
            data.setOriginId(originId);
            data.setId(null);
        }
        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "数据插入失败");
        return data.getId();
    }


    /**
     * 获取规则及其最多5条的历史记录链
     *
     * @param ruleId 规则ID
     * @return 规则历史记录
     */
    public List<TerminologyRule> findLatestHistory(Integer ruleId) {
        List<TerminologyRule> rules = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            TerminologyRule rule = get(ruleId);
            // The walk stops at a missing record, at a null or non-positive originId, or after
            // five records. For example, rule 12 with origin 9, and rule 9 with origin 0, gives
            // [12, 9].
            if (!Objects.nonNull(rule)) break;
            rules.add(rule);
            Integer oid = rule.getOriginId();
            if (Objects.nonNull(oid) && oid > 0) {
                ruleId = oid;
            } else {
                break;
            }
        }
        return rules;
    }
}
