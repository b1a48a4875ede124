// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.event;

import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.context.ApplicationEvent;

/**
 * The documents of an event were changed.
 */
public class BaseDocEditEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final transient JoinDoc baseDoc;

    public BaseDocEditEvent(Object source, JoinDoc baseDoc) {
        super(source);
        this.baseDoc = baseDoc;
    }

    public JoinDoc getBaseDoc() {
        return baseDoc;
    }
}
