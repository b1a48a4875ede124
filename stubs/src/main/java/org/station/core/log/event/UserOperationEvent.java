// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.log.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;
import org.station.core.log.UserOperation;

/**
 * Published after a call with an Operation argument returned normally.
 */
@Getter
public class UserOperationEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;
    private final UserOperation userOperation;

    public UserOperationEvent(Object source, UserOperation userOperation) {
        super(source);
        this.userOperation = userOperation;
    }
}
