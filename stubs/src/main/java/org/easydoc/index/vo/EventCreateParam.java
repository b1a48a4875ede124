// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.vo;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A new event with its documents: docs maps domain names to a content map (single-document
 * domains) or a list of content maps. With a rootId the event is added to that subject;
 * otherwise the subject is found or created from the subject domain's content.
 */
@Getter
@Setter
public class EventCreateParam {

    private Integer projectId;

    private Integer eventId;

    private Integer hospitalId;

    private String rootId;

    private Map<String, Object> docs;

    private String userId;
}
