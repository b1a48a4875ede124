/*
 * Lists the statistic rules a field set can apply, each with a display suffix; the EXISTS rule
 * reports one of the two constants below.
 */
package com.syrotro.station.research.study;

import lombok.Getter;

@Getter
public enum StatRule {

    MAX("（最大值）"),
    MIN("（最小值）"),
    AVG("（平均值）"),

    SUM("（总和）"),
    EXISTS("（是/否）"),
    CONCAT("（合并值）"),

    ;

    private final String suffix;

    /**
     * StatRuleHelper.exists emits EXIST_VAL when any document has the field and NOT_EXIST_VAL
     * otherwise.
     */
    public static final String EXIST_VAL = "是";
    public static final String NOT_EXIST_VAL = "否";

    StatRule(String suffix) {
        this.suffix = suffix;
    }

}
