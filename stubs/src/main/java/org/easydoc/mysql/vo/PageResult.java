// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One page of rows with the total number of matching rows.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class PageResult<T> {

    private int pageIndex;

    private int pageSize;

    private long total;

    private List<T> items;
}
