// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import lombok.Getter;
import lombok.Setter;

/**
 * Names one patient by its rootId.
 */
@Getter
@Setter
public class PatientCoreParam extends BasePermissionParam {

    private String rootId;
}
