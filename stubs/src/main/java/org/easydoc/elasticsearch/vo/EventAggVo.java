// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.vo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Number of event occurrences (event base documents) of one event.
 */
@Getter
@Setter
@NoArgsConstructor
public class EventAggVo {

    private Integer eventId;

    private String eventName;

    private String diseaseType;

    private Long total;

    public EventAggVo(Integer eventId, Long total) {
        this.eventId = eventId;
        this.total = total;
    }
}
