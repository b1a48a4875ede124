/*
 * Counts numeric field values above a fixed upper bound. Only records whose field holds a Number
 * are counted, so nulls and numeric strings are ignored rather than treated as violations. The
 * description shows originValue in place of the double bound.
 */
package com.syrotro.station.elink.qa.checks;

import java.util.List;

import lombok.Getter;

import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.NonNull;

/*
字段一致性高值判断
*/
@Getter
class FieldPlausibleValueHigh extends AbstractDQCheckRule {
    private static final CheckRule RULE = CheckRule.builder()
            .level("FIELD")
            .name("plausibleValueHigh")
            .context("Verification")
            .category("Plausibility")
            .subcategory("Atemporal")
            .description("The number and percent of records with a value in the @cdmFieldName field of the " +
                    "@cdmTableName table greater than @plausibleValueHigh.")
            .description("@tableName表@fieldName字段中值大于 @highValue 的记录的数量和百分比.")
            .build();
    private final Double highValue;
    private final String originValue;

    protected FieldPlausibleValueHigh(Integer threshold,
                                      String tableName,
                                      String fieldName,
                                      Double highValue,
                                      String originValue) {
        super(tableName, fieldName, threshold);
        this.highValue = highValue;
        this.originValue = originValue;
    }

    @Override
    protected String buildDescription() {
        String desc = super.buildDescription();
        // The placeholder takes originValue, not highValue, so the shown text can differ from the
        // number that is compared.
        desc = desc.replace("@highValue", originValue);
        return desc;
    }

    @Override
    public void check(@NonNull List<JoinDoc> docs, EventDoc smd, String emrId, String hisId) {
        for (final JoinDoc doc : docs) {
            Object val = doc.getContent().get(fieldName);
            if (val instanceof Number) {
                this.increaseNumDocs();
                // The value is widened to double before the comparison; a value equal to the bound
                // passes, so 100 against 100.0 passes while 100.5 fails.
                if (((Number) val).doubleValue() > highValue) {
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
