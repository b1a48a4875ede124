/*
 * Parameters for viewing the history documents of one baseId with a list of views; total counting
 * is off and no sort options are sent.
 */
package com.syrotro.station.research.param;

import co.elastic.clients.elasticsearch._types.SortOptions;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.param.HistoryDocSearchParam;
import org.station.core.tool.utils.JsonUtil;

@Getter
@Setter
public class HistoryViewParam extends HistoryDocSearchParam {
    private String       baseId;
    private List<String> views;

    @Override
    public Boolean trackTotal() {
        return false;
    }

    /**
     * An empty list adds no sort clauses to the search.
     */
    @Override
    public List<SortOptions> sorts() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        // Renders the whole parameter object as JSON after a fixed prefix.
        return "HistoryCoreParam json = " + JsonUtil.toJSONString(this);
    }
}
