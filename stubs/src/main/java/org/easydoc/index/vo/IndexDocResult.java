// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of an import, create or edit.
 */
@Getter
@Setter
public class IndexDocResult {

    private Integer projectId;

    private Integer eventId;

    private Integer hospitalId;

    private String rootId;

    private String baseId;

    /**
     * The subject was created by this call.
     */
    private boolean subjectCreated;

    /**
     * The event was created by this call.
     */
    private boolean eventCreated;

    /**
     * Documents written.
     */
    private int docCount;
}
