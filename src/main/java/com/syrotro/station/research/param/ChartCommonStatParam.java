/*
 * Request parameters for a chart statistic call, adding chart, chart configuration, statistic code
 * and comparison value fields to the inherited chart stat parameters.
 */
package com.syrotro.station.research.param;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.chart.ChartEsStatParam;

@Getter
@Setter
public class ChartCommonStatParam extends ChartEsStatParam {

    /**
     * 图表id
     */
    @Deprecated
    private Integer chartId;

    /**
     * 图表配置id
     */
    private Integer configId;

    /**
     * 统计维度
     */
    private String  statCode;

    /**
     * 比较的值
     */
    private String  compareWith;

}
