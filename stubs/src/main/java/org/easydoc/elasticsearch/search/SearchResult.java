// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of hits: total (exact when relation is "eq", a lower bound when "gte"), the page asked
 * for, the items and the columns to show them with.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchResult<T> {

    private long total;

    private String relation;

    private Integer pageIndex;

    private Integer pageSize;

    private List<T> items;

    private List<ResultColumn> columns;

    public SearchResult(long total, String relation, Integer pageIndex, Integer pageSize) {
        this(total, relation, pageIndex, pageSize, new ArrayList<>());
    }

    public SearchResult(long total, String relation, Integer pageIndex, Integer pageSize, List<T> items) {
        this.total = total;
        this.relation = relation;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.items = items;
    }
}
