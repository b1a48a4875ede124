/*
 * Counts, over every record of the table, how often the configured field is missing: an absent
 * key, a null, or a blank string.
 */
package com.syrotro.station.elink.qa.checks;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.NonNull;

class FieldIsRequired extends AbstractDQCheckRule {
    /**
     * The second description call replaces the first in the builder, so the Chinese template is
     * the one reported.
     */
    private static final CheckRule RULE = CheckRule.builder()
            .level("FIELD")
            .name("isRequired")
            .context("Validation")
            .category("Conformance")
            .subcategory("Relational")
            .description("The number and percent of records with a NULL value in the @fieldName of the @tableName " +
                    "that is considered not nullable.")
            .description("在被视为不可为空的@tableName/@fieldName中具有空值的记录的数量和百分比.")
            .build();

    public FieldIsRequired(Integer threshold, String tableName, String fieldName) {
        super(tableName, fieldName, threshold);
    }

    @Override
    public void check(@NonNull List<JoinDoc> docs, EventDoc smd, String emrId, String hisId) {
        this.eachDocs(docs, doc -> {
            Object val = doc.getContent().get(fieldName);
            // Non-string values such as 0 or false count as present; only null values and blank
            // strings such as "  " are violations.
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
