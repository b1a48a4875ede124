// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.search.BaseParam;
import org.easydoc.elasticsearch.search.DataScope;
import org.easydoc.elasticsearch.search.ProjectPermission;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;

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

    /**
     * The event occurrences (event base documents) in the hospitals picked and allowed.
     */
    protected Query eventsInHospitalsQuery() {
        List<Query> filters = new ArrayList<>(2);
        filters.add(QueryHelper.subject_term);
        Query hospitals = getBase().hospitalQuery();
        if (hospitals != null) {
            filters.add(hospitals);
        }
        return Query.of(q -> q.bool(b -> b.filter(filters)));
    }
}
