/*
 * Configures how one set of fields is taken from a domain's documents: as a constant, a statistic
 * or a direct mapping, chosen by fetchType. It also serves as a Comparator on documents, ordering
 * them numerically by sortField. validate() checks only the properties that CONST, STATIC and
 * MAPPING need, and index() turns the 1-based position into a 0-based one.
 */
package com.syrotro.station.research.study;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.util.Assert;

/**
 * 字段配置
 *
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class StudyFieldSet implements Comparator<JoinDoc>, Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    @Setter
    private FetchType fetchType;
    /**子模块名称*/
    @Getter
    @Setter
    private String domainName;
    /**字段名*/
    @Getter
    @Setter
    private List<StudyField> fields;
    /**过滤条件*/
    @Setter
    private List<FieldValueFilter> filters;
    /**排序字段*/
    @Getter
    @Setter
    private String sortField;
    /**排序方式*/
    @Getter
    @Setter
    private String sortOrder;
    /**字段在排序或统计列表中的位置*/
    @Getter
    @Setter
    private Integer position = 1;
    /**统计规则*/
    @Getter
    @Setter
    private StatRule statRule;
    /**固定字段常量*/
    @Getter
    @Setter
    private String name;
    /**固定值内容*/
    @Getter
    @Setter
    private String fixedVal;
    /**分组单元*/
    @Getter
    @Setter
    private StudyField groupField;

    public Integer index() {
        // Position 3 gives index 2; a null, zero or negative position gives 0.
        return (position != null && position > 0) ? position - 1 : 0;
    }

    public boolean sorted() {
        return StringUtils.isNotBlank(sortField);
    }

    public List<FieldValueFilter> getFilters() {
        return filters != null ? filters : Collections.emptyList();
    }

    @JsonIgnore
    public boolean toMultiRows() {
        // Multiple rows apply only to a statistic set with a group field; JsonIgnore keeps this
        // derived flag out of JSON.
        return FetchType.STATIC.equals(fetchType) && groupField != null;
    }

    public void validate() {
        Assert.notNull(fetchType, "字段类型不存在");
        switch (fetchType) {
            case CONST:
                Assert.hasText(name, "固定值类型：字段名称为空");
                // The fixed value must be non-null but may be an empty string.
                Assert.notNull(fixedVal, "固定值类型：值未设置");
                break;
            case STATIC:
                Assert.notNull(statRule, "统计类型：规则为空");
                Assert.hasText(domainName,"统计类型：子模块为空");
                Assert.notEmpty(fields,"统计类型：字段表为空");
                break;
            case MAPPING:
                Assert.hasText(domainName,"映射类型：子模块为空");
                Assert.notEmpty(fields,"映射类型：字段表为空");
                break;
            // Any other fetch type passes with no checks.
            default:
                break;
        }
    }

    @Override
    public int compare(JoinDoc o1, JoinDoc o2) {
        // The same reference compares equal at once, without reading content.
        if (o1 == o2) {
            return 0;
        }

        // Without a sort field every pair compares equal, so a stable sort keeps input order.
        if (sortField == null || sortField.isEmpty()) {
            return 0;
        }

        // Any order other than "desc" in any letter case, null included, sorts ascending.
        boolean isDESC = "desc".equalsIgnoreCase(sortOrder);
        Double ld = PredicateUnit.convertToDouble(o1.getContent().get(sortField)).orElse(null);
        Double rd = PredicateUnit.convertToDouble(o2.getContent().get(sortField)).orElse(null);
        if (ld == null && rd == null) {
            return 0;
        }
        // Missing or non-numeric values sort first in ascending order and last in descending
        // order: ascending gives [null, 1.0, 5.0] and descending gives [5.0, 1.0, null].
        if (ld == null) {
            return isDESC ? 1 : -1;
        }
        if (rd == null) {
            return isDESC ? -1 : 1;
        }

        if (ld > rd) {
            return isDESC ? -1 : 1;
        } else if (ld < rd) {
            return isDESC ? 1 : -1;
        }
        return 0;
    }

}
