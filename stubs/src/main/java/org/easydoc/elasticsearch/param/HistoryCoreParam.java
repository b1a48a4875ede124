// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import lombok.Getter;
import lombok.Setter;

/**
 * Names one event occurrence (history) by its baseId.
 */
@Getter
@Setter
public class HistoryCoreParam extends BasePermissionParam {

    private String baseId;
}
