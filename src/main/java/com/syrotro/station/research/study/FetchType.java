/*
 * How a study field set gets its value (constant, copied from a document, or computed statistic),
 * each with a Chinese display label.
 */
package com.syrotro.station.research.study;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum FetchType {

    /**
     * 常量
     */
    CONST("自定义值"),
    /**
     * 普通
     */
    MAPPING("普通映射"),
    /**
     * 统计值
     */
    STATIC("统计值");

    private final String type;
}
