// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql.vo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A page query on stored rows: the non-null properties of query must match; docTime limits the
 * document time (the log time for edit logs). With lastDocId the page starts after that id, in
 * the order of "id" (then pageIndex is not used).
 */
@Getter
@Setter
@NoArgsConstructor
public class SearchQuery<T> {

    private T query;

    private int pageIndex = 1;

    private int pageSize = 20;

    /**
     * id, docTime, createTime or modifyTime.
     */
    private String orderBy;

    /**
     * asc or desc.
     */
    private String order;

    private String lastDocId;

    private DateRange docTime;

    public SearchQuery(T query) {
        this.query = query;
    }

    public boolean ascending() {
        return "asc".equalsIgnoreCase(order);
    }

    public int limit() {
        return pageSize < 1 ? 20 : Math.min(pageSize, 1000);
    }

    public int offset() {
        return lastDocId != null ? 0 : Math.max(0, pageIndex - 1) * limit();
    }
}
