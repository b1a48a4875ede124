// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.chart;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A chart: its ECharts option, the data rows (the dataset source) and the front end's transform.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class EchartResult {

    private Map<String, Object> option;

    private List<Map<String, Object>> source;

    private String transform;
}
