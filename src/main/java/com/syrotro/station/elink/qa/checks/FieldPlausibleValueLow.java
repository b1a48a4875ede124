/*
 * Counts numeric field values below a fixed lower bound, the mirror of the high-value rule. Only
 * Number values are counted, so missing or non-numeric values change neither total. The
 * description shows originValue in place of the double bound.
 */
package com.syrotro.station.elink.qa.checks;

import java.util.List;

import lombok.Getter;

import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.NonNull;

/*
字段一致性低值判断
*/
@Getter
class FieldPlausibleValueLow extends AbstractDQCheckRule {
    private static final CheckRule RULE = CheckRule.builder()
            .level("FIELD")
            .name("plausibleValueLow")
            .context("Verification")
            .category("Plausibility")
            .subcategory("Atemporal")
            .description("The number and percent of records with a value in the @cdmFieldName field of the " +
                    "@cdmTableName table less than @plausibleValueLow.")
            .description("@tableName表@fieldName字段中值小于 @lowValue 的记录的数量和百分比.")
            .build();

    private final Double lowValue;
    private final String originValue;

    protected FieldPlausibleValueLow(Integer threshold,
                                     String tableName,
                                     String fieldName,
                                     Double lowValue,
                                     String originValue) {
        super(tableName, fieldName, threshold);
        this.lowValue = lowValue;
        this.originValue = originValue;
    }

    @Override
    protected String buildDescription() {
        String desc = super.buildDescription();
        // Uses originValue as text, so the description and the compared lowValue can print
        // differently.
        desc = desc.replace("@lowValue", originValue);
        return desc;
    }

    @Override
    public void check(@NonNull List<JoinDoc> docs, EventDoc smd, String emrId, String hisId) {
        for (final JoinDoc doc : docs) {
            Object val = doc.getContent().get(fieldName);
            // Integer, Long and Double values all qualify here through Number.
            if (val instanceof Number) {
                this.increaseNumDocs();
                // The comparison is strict: with a lowValue of 0.0, a value of 0 passes and -1
                // fails.
                if (((Number) val).doubleValue() < lowValue) {
                    this.increaseNumViolated();
                }
            }
        }
    }

    @Override
    CheckRule checkRule() {
        return RULE;
    }
}
