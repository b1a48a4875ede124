/*
 * Extends the chart statistic parameters with a free-form chart option map and a post-processing
 * string, both exposed through Lombok getters and setters.
 */
package com.syrotro.station.research.param;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.chart.ChartEsStatParam;

@Getter
@Setter
public class ChartEsStatTestParam extends ChartEsStatParam {

    /**
     * 图表配置项
     */
    private Map<String, Object> chartOption;

    /**
     * 后处理
     */
    private String postProcess;
}
