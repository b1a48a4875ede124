/*
 * Checks that a record's time value does not fall before a reference time from another table of
 * the same event. The reference is the afterFieldName of the first afterTableName record. A record
 * is only counted when both values are Long, so an event with no usable reference adds nothing to
 * either total.
 */
package com.syrotro.station.elink.qa.checks;

import java.util.List;

import lombok.Getter;

import org.apache.commons.collections.CollectionUtils;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.NonNull;

// 一致性检查-时间
@Getter
class FieldPlausibleTemporalAfter extends AbstractDQCheckRule {
    private static final CheckRule RULE = CheckRule.builder()
            .level("FIELD")
            .name("plausibleTemporalAfter")
            .context("Verification")
            .category("Plausibility")
            .subcategory("Temporal")
            .description("The number and percent of records with a value in the @cdmFieldName field of the " +
                    "@cdmTableName that occurs prior to the date in the @plausibleTemporalAfterFieldName field of " +
                    "the @plausibleTemporalAfterTableName table.")
            .description("在@tableName的@fieldName字段中具有值且在@afterTableName表的@afterFieldName字段中的日期之前出现的记录的数量和百分比.")
            .build();
    private final String afterTableName;
    private final String afterFieldName;


    /**
     * 数据一致性（时间选项）
     */
    protected FieldPlausibleTemporalAfter(Integer threshold,
                                          String tableName,
                                          String fieldName,
                                          String afterTableName,
                                          String afterFieldName) {
        super(tableName, fieldName, threshold);
        this.afterTableName = afterTableName;
        this.afterFieldName = afterFieldName;
    }

    @Override
    protected String buildDescription() {
        String desc = super.buildDescription();
        desc = desc.replace("@afterTableName", afterTableName);
        desc = desc.replace("@afterFieldName", afterFieldName);
        return desc;
    }

    @Override
    public void check(@NonNull List<JoinDoc> docs, EventDoc smd, String emrId, String hisId) {
        List<JoinDoc> adocs = smd.domainDocs(afterTableName);
        // 只取关联表的第一条记录作为比较基准
        Object afterVal = CollectionUtils.isNotEmpty(adocs) ? adocs.get(0).getContent().get(afterFieldName) : null;
        // Without a Long reference the whole call is skipped, including the record count.
        if (afterVal instanceof Long) {
            for (final JoinDoc doc : docs) {
                Object val = doc.getContent().get(fieldName);
                // Values of other types, including Integer or date objects, are neither counted
                // nor compared.
                if (val instanceof Long) {
                    this.increaseNumDocs();
                    // Only a strictly earlier value is a violation: with a reference of 200, a
                    // value of 100 fails while 200 passes.
                    if ((Long) val < (Long) afterVal) {
                        this.increaseNumViolated();
                    }
                }
            }
        }
    }

    @Override
    CheckRule checkRule() {
        return RULE;
    }
}
