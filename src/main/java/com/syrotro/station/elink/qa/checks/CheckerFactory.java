/*
 * Static entry points that build each concrete rule; because those classes are package-private,
 * this is how code outside the checks package creates them. Each takes the percent threshold that
 * decides PASS or FAIL, plus the table and, for all but the first, the field to inspect.
 */
package com.syrotro.station.elink.qa.checks;

import com.syrotro.station.elink.qa.DQCheckRule;

import java.util.List;

public class CheckerFactory {
    /**
     * 表-度量指标缺失率
     */
    public static DQCheckRule measureHistoryCompleteness(Integer threshold, String tableName) {
        return new TableMeasureHistoryCompleteness(threshold, tableName);
    }

    /**
     * 字段-是否必填
     */
    public static DQCheckRule isRequired(Integer threshold, String tableName, String fieldName) {
        return new FieldIsRequired(threshold, tableName, fieldName);
    }

    /**
     * 字段-数据完整性
     */
    public static DQCheckRule measureValueCompleteness(Integer threshold, String tableName, String fieldName) {
        return new FieldMeasureValueCompleteness(threshold, tableName, fieldName);
    }

    /**
     * 字段-数据一致性-时间
     */
    public static DQCheckRule plausibleTemporalAfter(Integer threshold, String tableName, String fieldName, String afterTableName, String afterFieldName) {
        // The comparison uses the first afterTableName record of the same event.
        return new FieldPlausibleTemporalAfter(threshold, tableName, fieldName, afterTableName, afterFieldName);
    }

    /**
     * 字段-数据一致性-高值
     */
    public static DQCheckRule plausibleValueHigh(Integer threshold, String tableName, String fieldName, Double highValue, String originValue) {
        // highValue is the bound compared with numeric values, while originValue is only the text
        // shown in the description.
        return new FieldPlausibleValueHigh(threshold, tableName, fieldName, highValue, originValue);
    }

    /**
     * 字段-数据一致性-低值
     */
    public static DQCheckRule plausibleValueLow(Integer threshold, String tableName, String fieldName, Double lowValue, String originValue) {
        // Same split as the high variant: lowValue drives the comparison, and originValue only the
        // description text.
        return new FieldPlausibleValueLow(threshold, tableName, fieldName, lowValue, originValue);
    }

    /**
     * 字段-数据一致性-选项
     */
    public static DQCheckRule plausibleValueOptions(Integer threshold, String tableName, String fieldName, List<String> options, String originValue) {
        return new FieldPlausibleValueOptions(threshold, tableName, fieldName, options, originValue);
    }

    /**
     * 字段-数据一致性-性别
     */
    public static DQCheckRule plausibleGender(Integer threshold, String tableName, String fieldName, String specialValue, String plausibleGender) {
        // Only records whose field equals specialValue are judged, against the patient gender
        // plausibleGender.
        return new FieldPlausibleGender(threshold, tableName, fieldName, specialValue, plausibleGender);
    }
}
