/*
 * Shared base for the rules, holding the table, the field, the percent threshold and two running
 * counters, plus the logic that turns them into a result. Subclasses implement check, raising
 * numDocs for each record they judge and numViolated for each one that fails. They also supply a
 * CheckRule whose description template is filled here.
 */
package com.syrotro.station.elink.qa.checks;

import com.syrotro.station.elink.qa.DQCheckResult;
import com.syrotro.station.elink.qa.DQCheckRule;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.easydoc.index.internal.document.JoinDoc;

public abstract class AbstractDQCheckRule implements DQCheckRule {
    /**
     * These totals are never reset, so they span every check call on this instance.
     */
    private int numViolated = 0;
    private int numDocs = 0;

    protected final String tableName;
    protected final String fieldName;
    protected final Integer threshold;

    protected AbstractDQCheckRule(String tableName, String fieldName, Integer threshold) {
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.threshold = threshold;
    }

    @Override
    public String tableName() {
        return tableName;
    }

    abstract CheckRule checkRule();

    protected String buildDescription() {
        String desc = checkRule().getDescription();
        desc = desc.replace("@tableName", tableName);
        if (Objects.nonNull(fieldName)) {
            desc = desc.replace("@fieldName", fieldName);
        }
        return desc;
    }

    protected void increaseNumViolated() {
        numViolated++;
    }

    protected void increaseNumDocs() {
        numDocs++;
    }

    /**
     * Counts each record as judged before handing it on, for rules that judge every record.
     */
    protected void eachDocs(List<JoinDoc> docs, Consumer<JoinDoc> consumer) {
        for (final JoinDoc doc : docs) {
            increaseNumDocs();
            consumer.accept(doc);
        }
    }

    @Override
    public DQCheckResult result() {
        DQCheckResult result = new DQCheckResult();
        CheckRule rule = checkRule();
        result.setLevel(rule.getLevel());
        result.setName(rule.getName());
        result.setContext(rule.getContext());
        result.setCategory(rule.getCategory());
        result.setSubcategory(rule.getSubcategory());

        String des = buildDescription() + "(阈值：" + threshold + "%)";
        result.setDescription(des);

        result.setThreshold(threshold);
        result.setTableName(tableName);
        result.setFieldName(fieldName);

        result.setNumRows(numDocs);
        result.setNumViolatedRows(numViolated);

        // No records gives 0 percent and therefore PASS; 3 violations in 40 records give 7.5,
        // which fails a threshold of 5.
        double pct = numDocs == 0 ? 0 : numViolated * 100.0 / numDocs;
        result.setPctViolatedRows(pct);
        result.setCheckStatus(pct <= threshold ? "PASS" : "FAIL");
        return result;
    }
}
