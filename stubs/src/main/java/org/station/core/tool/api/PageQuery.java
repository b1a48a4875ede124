// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.api;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A page request: 1-based page index, page size and the query object.
 */
@Getter
@Setter
@NoArgsConstructor
public class PageQuery<T> {
    private int pageIndex = 1;
    private int pageSize = 10;
    private T query;

    /**
     * The query, created by the supplier (and kept) when the request carried none.
     */
    public T getOrDefaultQuery(Supplier<T> supplier) {
        if (query == null) {
            query = supplier.get();
        }
        return query;
    }
}
