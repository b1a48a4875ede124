// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.vo;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A new subject (patient) with its documents: docs maps the subject domain and the domains on the
 * subject to their contents.
 */
@Getter
@Setter
public class SubjectCreateParam {

    private Integer projectId;

    private Integer hospitalId;

    private Map<String, Object> docs;

    private String userId;
}
