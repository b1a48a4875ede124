/*
 * Computes one statistic over a list of documents for a single field and hands the result to a
 * consumer. doStat looks up the rule's handler in an EnumMap that is filled once when the class
 * loads. The numeric rules and CONCAT read the field from each document's content through the
 * field data type's formatter and skip values it cannot convert. MAX, MIN, AVG and CONCAT call the
 * consumer only when something converted, so the consumer may never be called.
 */
package com.syrotro.station.research.study;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.easydoc.index.internal.FieldValue;
import org.easydoc.index.internal.document.JoinDoc;

public class StatRuleHelper {

    @FunctionalInterface
    private interface StatHandler {
        void execute(List<JoinDoc> docs, StudyField field, Consumer<Object> cr);
    }

    /**规则对应的处理*/
    private static final Map<StatRule, StatHandler> statHandlers = new EnumMap<>(StatRule.class);
    static {
        statHandlers.put(StatRule.MAX, StatRuleHelper::max);
        statHandlers.put(StatRule.MIN, StatRuleHelper::min);
        statHandlers.put(StatRule.SUM, StatRuleHelper::sum);
        statHandlers.put(StatRule.AVG, StatRuleHelper::avg);
        statHandlers.put(StatRule.EXISTS, StatRuleHelper::exists);
        statHandlers.put(StatRule.CONCAT, StatRuleHelper::concat);
    }

    public static void doStat(StatRule rule, List<JoinDoc> docs, StudyField field, Consumer<Object> cr) {
        // A rule with no handler, or a null rule, throws NullPointerException with this message;
        // every current StatRule constant is registered above.
        StatHandler handler = Objects.requireNonNull(statHandlers.get(rule), "不支持的统计计算规则");
        handler.execute(docs, field, cr);
    }

    private static void max(List<JoinDoc> docs, StudyField field, Consumer<Object> cr) {
        // Max and min report only when at least one value converted; empty input leaves the
        // consumer uncalled.
        takeDoubleFromDocs(docs, field).max().ifPresent(cr::accept);
    }

    private static void min(List<JoinDoc> docs, StudyField field, Consumer<Object> cr) {
        takeDoubleFromDocs(docs, field).min().ifPresent(cr::accept);
    }

    private static void sum(List<JoinDoc> docs, StudyField field, Consumer<Object> cr) {
        // Sum always reports, giving 0.0 when nothing converted.
        cr.accept(takeDoubleFromDocs(docs, field).sum());
    }

    private static void avg(List<JoinDoc> docs, StudyField field, Consumer<Object> cr) {
        // The average is rounded to three decimals, half up: values 1, 2 and 2 average
        // 1.6666666666666667 and are reported as 1.667.
        takeDoubleFromDocs(docs, field).average().ifPresent(d -> {
            BigDecimal bd = BigDecimal.valueOf(d);
            double d1 = bd.setScale(3, RoundingMode.HALF_UP).doubleValue();
            cr.accept(d1);
        });
    }

    private static void exists(List<JoinDoc> docs, StudyField field, Consumer<Object> cr) {
        String fn = field.getFieldName();
        // Only checks that the raw value is non-null in some document, with no type conversion; an
        // empty list reports NOT_EXIST_VAL.
        boolean match = docs.stream().anyMatch(doc -> doc.getContent().get(fn) != null);
        cr.accept(match ? StatRule.EXIST_VAL : StatRule.NOT_EXIST_VAL);
    }

    private static DoubleStream takeDoubleFromDocs(List<JoinDoc> docs, StudyField field) {
        String fn = field.getFieldName();
        FieldValue fv = field.getDataType().formatter();
        // Values the formatter cannot turn into a double are dropped rather than counted as zero.
        return docs.stream()
                .map(d -> fv.valueAsDouble(d.getContent().get(fn)))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .mapToDouble(Double::doubleValue);
    }

    private static void concat(List<JoinDoc> docs, StudyField field, Consumer<Object> cr) {
        String fn = field.getFieldName();
        FieldValue fv = field.getDataType().formatter();
        List<String> strs = docs.stream()
                .map(d -> fv.valueAsString(d.getContent().get(fn)))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        // Nothing is reported when no value converted; otherwise values are joined with ";" in
        // document order, e.g. "a;b".
        if (!strs.isEmpty()) {
            cr.accept(String.join(";", strs));
        }
    }
}
