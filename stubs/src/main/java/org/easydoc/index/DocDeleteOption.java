// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import lombok.Getter;

/**
 * Options of a document deletion.
 */
@Getter
public class DocDeleteOption {

    private String userId;

    /**
     * The deletion triggers no follow-up processing (the subject's post-processes).
     */
    private boolean eventDisabled;

    public DocDeleteOption setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public DocDeleteOption disableEvent() {
        this.eventDisabled = true;
        return this;
    }
}
