// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.vo;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Changes to the documents of a subject, as in {@link EventEditParam}.
 */
@Getter
@Setter
public class SubjectEditParam {

    private Integer projectId;

    private Integer hospitalId;

    private String rootId;

    private Map<String, Object> docs;

    private String userId;
}
