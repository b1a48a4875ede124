// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.api;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One page of a list: its index and size, the total count and the page's items.
 */
@Getter
@Setter
@NoArgsConstructor
public class PageResult<T> {
    private int pageIndex;
    private int pageSize;
    private long total;
    private List<T> items = new ArrayList<>();

    public PageResult(int pageIndex, int pageSize, long total, List<T> items) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.total = total;
        this.items = items;
    }
}
