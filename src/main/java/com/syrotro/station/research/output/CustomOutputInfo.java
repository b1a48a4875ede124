/*
 * Holds the field sets of a custom export and derives from them the domains involved, a validation
 * pass and a key for each field. The keys are what CustomOutputExcelWriter uses to find each
 * field's value in a row map. A null list is treated as empty throughout.
 */
package com.syrotro.station.research.output;

import com.syrotro.station.research.study.StudyField;
import com.syrotro.station.research.study.StudyFieldSet;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * 自定义输出字段
 *
 *
 */
public class CustomOutputInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 自定义输出字段分组
     */
    @Setter
    private List<StudyFieldSet> fieldSets;

    /**
     * 字段列表
     */
    public List<StudyFieldSet> getFieldSets() {
        // A null list becomes an empty one, so callers need no null check and validate fails on
        // it.
        return this.fieldSets == null ? Collections.emptyList() : this.fieldSets;
    }

    /**
     * 所有涉及到的域
     */
    public Set<String> domains() {
        // Blank domain names are dropped, and duplicates collapse in the set.
        return getFieldSets().stream()
                .map(StudyFieldSet::getDomainName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    /**
     * 构建之前的验证
     */
    public void validate() {
        // Assert.notEmpty throws IllegalArgumentException with this message when there are no
        // field sets.
        Assert.notEmpty(getFieldSets(), "至少有一个字段或字段组的配置");
        getFieldSets().forEach(StudyFieldSet::validate);
    }

    /**
     * 为每个字段设置唯一的KEY
     */
    public void prepareUniqKey() {
        // Keys come from positions, so they must be rebuilt if the order changes; field 2 of set 1
        // gets "1_2", and the group field of multi-row set 1 gets "1_a".
        List<StudyFieldSet> sets = getFieldSets();
        for (int i = 0; i < sets.size(); i++) {
            StudyFieldSet fieldSet = sets.get(i);
            if (fieldSet.toMultiRows()) {
                fieldSet.getGroupField().setUniqueKey(i + "_a");
            }
            List<StudyField> fields = fieldSet.getFields();
            for (int j = 0; j < fields.size(); j++) {
                fields.get(j).setUniqueKey(i + "_" + j);
            }
        }
    }
}
