/*
 * Measures the missing rate of one field over every record of the table, treating an absent key,
 * null or a blank string as missing. The counting matches the required-field rule; only the
 * reported metadata differs.
 */
package com.syrotro.station.elink.qa.checks;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.NonNull;

// 缺失率
class FieldMeasureValueCompleteness extends AbstractDQCheckRule {
    private static final CheckRule RULE = CheckRule.builder()
            .level("FIELD")
            .name("measureValueCompleteness")
            .context("Verification")
            .category("Completeness")
            .subcategory("None")
            .description("The number and percent of records with a NULL value in the @cdmFieldName of the @cdmTableName.")
            .description("@tableName/@fieldName中具有空值的记录的数量和百分比.")
            .build();


    public FieldMeasureValueCompleteness(Integer threshold, String tableName, String fieldName) {
        super(tableName, fieldName, threshold);
    }

    @Override
    public void check(@NonNull List<JoinDoc> docs, EventDoc smd, String emrId, String hisId) {
        this.eachDocs(docs, doc -> {
            Object val = doc.getContent().get(fieldName);
            // Every record reaches this test, so each call raises numDocs by the size of docs.
            if (Objects.isNull(val) || (val instanceof String && StringUtils.isBlank((CharSequence) val))) {
                this.increaseNumViolated();
            }
        });
    }

    @Override
    CheckRule checkRule() {
        return RULE;
    }
}
