/*
 * Counts, for one field, how many string values fall outside a configured set of allowed options.
 * Each string value seen adds to the document count, and each one not in the list also adds to the
 * violation count; both counters are kept by AbstractDQCheckRule. The rule's metadata is a fixed
 * static CheckRule, and the raw option text is substituted into its description.
 */
package com.syrotro.station.elink.qa.checks;

import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.NonNull;

class FieldPlausibleValueOptions extends AbstractDQCheckRule {

    private static final CheckRule RULE = CheckRule.builder()
            .level("FIELD")
            .name("plausibleValueOptions")
            .context("Verification")
            .category("Plausibility")
            .subcategory("Value")
            .description("The number and percent of records within @options in the @cdmFieldName of the @cdmTableName.")
            .description("@tableName表@fieldName字段中值不包含在 @options 中的记录的数量和百分比.")
            .build();
    @Getter
    private final List<String> options;
    @Getter
    private final String originValue;

    protected FieldPlausibleValueOptions(Integer threshold,
                                         String tableName,
                                         String fieldName,
                                         List<String> options,
                                         String originValue) {
        super(tableName, fieldName, threshold);
        this.options = options;
        this.originValue = originValue;
    }

    @Override
    protected String buildDescription() {
        String desc = super.buildDescription();
        // Only the first 300 characters of the raw option text go into the description;
        // StringUtils.substring returns the whole string when it is shorter.
        String ops = StringUtils.substring(originValue, 0, 300);
        desc = desc.replace("@options", ops);
        return desc;
    }

    @Override
    public void check(@NonNull List<JoinDoc> docs, EventDoc smd, String emrId, String hisId) {
        for (JoinDoc doc : docs) {
            Object val = doc.getContent().get(fieldName);
            // Missing or non-string values are skipped entirely and count neither as documents nor
            // as violations.
            if (val instanceof String) {
                increaseNumDocs();
                if (!options.contains(val)) {
                    increaseNumViolated();
                }
            }
        }
    }

    @Override
    CheckRule checkRule() {
        return RULE;
    }
}
