// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql.vo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A time range in epoch milliseconds; a missing bound is open.
 */
@Getter
@Setter
@NoArgsConstructor
public class DateRange {

    private Long start;

    private Long end;

    public DateRange(Long start, Long end) {
        this.start = start;
        this.end = end;
    }
}
