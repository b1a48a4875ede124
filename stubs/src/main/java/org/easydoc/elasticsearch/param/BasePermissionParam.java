// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.search.BaseParam;
import org.easydoc.elasticsearch.search.DataScope;
import org.easydoc.elasticsearch.search.ProjectPermission;

/**
 * A request on a project's documents, limited by the caller's data scope: its common conditions
 * are in "base".
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BasePermissionParam implements ProjectPermission {

    private BaseParam base = new BaseParam();

    public BaseParam getBase() {
        if (base == null) {
            base = new BaseParam();
        }
        return base;
    }

    @Override
    public Integer projectId() {
        return getBase().getProjectId();
    }

    public Integer eventId() {
        return getBase().getEventId();
    }

    @Override
    public Integer hospitalId() {
        return getBase().getHospitalId();
    }

    @Override
    public void dataScope(Integer projectId, DataScope scope) {
        getBase().setProjectId(projectId);
        getBase().setScope(scope);
    }

    @Override
    public void resetHospitalId(Integer hospitalId) {
        getBase().setHospitalId(hospitalId);
    }
}
