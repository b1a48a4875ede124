// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.vo;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.index.DocEditOption;
import org.easydoc.index.internal.document.JoinDoc;

/**
 * Changes to the documents of an event: docs maps domain names to a content map, merged into the
 * domain's document (or into the document whose uid is its "_id"), or to a list of content maps,
 * which replaces the domain's documents.
 */
@Getter
@Setter
public class EventEditParam {

    private Integer projectId;

    private Integer eventId;

    private Integer hospitalId;

    private String baseId;

    private Map<String, Object> docs;

    private String userId;

    private DocEditOption option;

    /**
     * An edit of the event of the given event document.
     */
    public static EventEditParam of(JoinDoc baseDoc) {
        EventEditParam param = new EventEditParam();
        param.setProjectId(baseDoc.getProjectId());
        param.setEventId(baseDoc.getEventId());
        param.setHospitalId(baseDoc.getHospitalId());
        param.setBaseId(baseDoc.getBaseId());
        return param;
    }
}
