/*
 * Table-level completeness check: each call stands for one record, and the record counts as a
 * violation when it has no rows in the configured table.
 */
package com.syrotro.station.elink.qa.checks;

import java.util.List;

import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.NonNull;

class TableMeasureHistoryCompleteness extends AbstractDQCheckRule {

    private static final CheckRule RULE = CheckRule.builder()
            .level("TABLE")
            .name("measureHistoryCompleteness")
            .context("Validation")
            .category("Completeness")
            .subcategory("None")
            .description("The number and percent of patients in the table that do not have " +
                    "at least one record in the @tableName table")
            .description("病历库中@tableName分组域中没有至少一条记录的病历数和百分比.")
            .build();

    public TableMeasureHistoryCompleteness(Integer threshold, String tableName) {
        // No field name is passed, since the rule looks only at whether rows exist.
        super(tableName, null, threshold);
    }

    @Override
    public void check(@NonNull List<JoinDoc> docs, EventDoc smd, String emrId, String hisId) {
        // This counts once per call whatever the list size; for example, three calls with 2, 0 and
        // 5 rows give 3 documents and 1 violation.
        increaseNumDocs();
        if (docs.isEmpty()) {
            increaseNumViolated();
        }
    }

    @Override
    CheckRule checkRule() {
        return RULE;
    }
}
