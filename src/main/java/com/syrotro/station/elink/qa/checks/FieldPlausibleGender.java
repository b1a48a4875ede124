/*
 * Checks that records carrying one given field value belong to a patient of the expected gender.
 * The gender comes from the event's root document. Only records whose field equals specialValue
 * are counted, so the percentage is over matching records, not all records of the table.
 */
package com.syrotro.station.elink.qa.checks;

import java.util.List;
import java.util.Objects;

import lombok.Getter;

import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.NonNull;

// 字段-性别一致性
@Getter
class FieldPlausibleGender extends AbstractDQCheckRule {
    private static final CheckRule RULE = CheckRule.builder()
            .level("FIELD")
            .name("plausibleGender")
            .context("Validation")
            .category("Plausibility")
            .subcategory("Atemporal")
            .description("For a CONCEPT_ID @conceptId (@conceptName), the number and percent of records associated with patients with an implausible gender (correct gender = @plausibleGender).")
            .description("对于@tableName表@fieldName字段的值为 @specialValue 但性别不可信的相关的记录数量和百分比【正确性别 = @plausibleGender】.")
            .build();
    private final String specialValue;
    private final String plausibleGender;

    protected FieldPlausibleGender(Integer threshold,
                                   String tableName,
                                   String fieldName,
                                   String specialValue,
                                   String plausibleGender) {
        super(tableName, fieldName, threshold);
        this.specialValue = specialValue;
        this.plausibleGender = plausibleGender;
    }

    @Override
    protected String buildDescription() {
        String desc = super.buildDescription();
        desc = desc.replace("@plausibleGender", plausibleGender);
        desc = desc.replace("@specialValue", specialValue);
        return desc;
    }

    @Override
    public void check(@NonNull List<JoinDoc> docs, EventDoc smd, String emrId, String hisId) {
        // Read once per call; every counted record in this call is judged against this one value.
        String gender = smd.getRootDoc().valueAsString("GENDER");
        for (final JoinDoc doc : docs) {
            Object val = doc.getContent().get(fieldName);
            // Records with other values, or with non-string values, are skipped without raising
            // numDocs.
            if (val instanceof String && specialValue.equals(val)) {
                this.increaseNumDocs();
                // A missing GENDER gives null, which never equals a non-null plausibleGender, so
                // every matching record then counts as violated.
                if (!Objects.equals(gender, plausibleGender)) {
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
