// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

/**
 * A request whose data access is limited by the caller's data scope; the query aspect fills it.
 */
public interface ProjectPermission {

    Integer projectId();

    Integer hospitalId();

    /**
     * Sets the project searched and the caller's data scope in it.
     */
    void dataScope(Integer projectId, DataScope scope);

    /**
     * Sets the hospital searched after it was checked against the data scope.
     */
    void resetHospitalId(Integer hospitalId);
}
