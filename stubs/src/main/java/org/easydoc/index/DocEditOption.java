// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import lombok.Getter;

/**
 * Options of a document edit.
 */
@Getter
public class DocEditOption {

    /**
     * Only domains and fields of the definition are accepted, and the source is validated.
     */
    private boolean strict;

    private String sourceCode;

    /**
     * No BaseDocEditEvent is published.
     */
    private boolean eventDisabled;

    public DocEditOption strictMode() {
        this.strict = true;
        return this;
    }

    public DocEditOption sourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
        return this;
    }

    public DocEditOption disableEvent() {
        this.eventDisabled = true;
        return this;
    }
}
