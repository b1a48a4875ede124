// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.log.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;
import org.station.core.log.LogApi;

/**
 * Published after a call of an ApiLog method.
 */
@Getter
public class ApiLogEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;
    private final LogApi logApi;

    public ApiLogEvent(Object source, LogApi logApi) {
        super(source);
        this.logApi = logApi;
    }
}
