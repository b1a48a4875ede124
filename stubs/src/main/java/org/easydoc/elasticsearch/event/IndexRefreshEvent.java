// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.event;

import lombok.Getter;

import org.easydoc.index.internal.IndexDefinition;
import org.springframework.context.ApplicationEvent;

/**
 * Asks for the project's index to be refreshed, so that documents just written are searchable.
 */
@Getter
public class IndexRefreshEvent extends ApplicationEvent {

    private final transient IndexDefinition definition;

    public IndexRefreshEvent(Object source, IndexDefinition definition) {
        super(source);
        this.definition = definition;
    }
}
