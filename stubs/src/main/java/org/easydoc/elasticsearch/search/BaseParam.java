// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.chart.ConstStatSupport;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;

/**
 * The common conditions of every search: project, event, the hospitals picked (one, a list, or
 * by region codes) and the caller's data scope, which the query aspect sets.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseParam {

    private Integer projectId;

    private Integer eventId;

    private Integer hospitalId;

    private List<Integer> hospitalIds;

    private String provCode;

    private String cityCode;

    private String areaCode;

    private List<String> cityCodes;

    private List<String> areaCodes;

    private DataScope scope;

    public boolean hospitalIdPicked() {
        return hospitalId != null && hospitalId > 0;
    }

    public boolean sensViewable() {
        return scope != null && Boolean.TRUE.equals(scope.getSensViewable());
    }

    // ------------------------------------------------------------------------------------------
    // region codes: what the request picked, else what the data scope allows
    // ------------------------------------------------------------------------------------------

    public Set<String> provs() {
        if (StringUtils.isNotBlank(provCode)) {
            return Set.of(provCode);
        }
        return scopeCodes(scope != null ? scope.getProvCodes() : null, pickedRegion());
    }

    public Set<String> citys() {
        Set<String> codes = codes(cityCode, cityCodes);
        if (!codes.isEmpty()) {
            return codes;
        }
        return scopeCodes(scope != null ? scope.getCityCodes() : null, pickedRegion());
    }

    public Set<String> areas() {
        Set<String> codes = codes(areaCode, areaCodes);
        if (!codes.isEmpty()) {
            return codes;
        }
        return scopeCodes(scope != null ? scope.getAreaCodes() : null, pickedRegion());
    }

    public Set<Integer> hosps() {
        if (hospitalIdPicked()) {
            return Set.of(hospitalId);
        }
        if (hospitalIds != null && !hospitalIds.isEmpty()) {
            Set<Integer> ids = new LinkedHashSet<>(hospitalIds);
            ids.remove(null);
            return ids;
        }
        if (!pickedRegion() && scope != null && scope.getHospitalIds() != null) {
            return scope.getHospitalIds();
        }
        return Set.of();
    }

    private boolean pickedRegion() {
        return StringUtils.isNotBlank(provCode) || !codes(cityCode, cityCodes).isEmpty()
                || !codes(areaCode, areaCodes).isEmpty();
    }

    private static Set<String> scopeCodes(Set<String> scopeCodes, boolean picked) {
        return picked || scopeCodes == null ? Set.of() : scopeCodes;
    }

    private static Set<String> codes(String code, List<String> codes) {
        Set<String> set = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(code)) {
            set.add(code);
        }
        if (codes != null) {
            codes.stream().filter(StringUtils::isNotBlank).forEach(set::add);
        }
        return set;
    }

    // ------------------------------------------------------------------------------------------
    // queries
    // ------------------------------------------------------------------------------------------

    /**
     * The conditions on the searched documents themselves.
     */
    public Query query() {
        return query(q -> q);
    }

    /**
     * Hospital conditions apply to every document (each carries its hospitalId); the event and the
     * branch/department limits belong to event documents and pass through the wrapper (together
     * with the hospitals, which narrows what a relative query collects).
     */
    public Query query(RelativeQueryWrapper wrapper) {
        List<Query> filters = new ArrayList<>(4);
        Query hospitals = hospitalQuery();
        if (hospitals != null) {
            filters.add(hospitals);
        }
        Query event = eventQuery();
        if (event != null) {
            Query onEvent = hospitals == null ? event : Query.of(q -> q.bool(b -> b.filter(hospitals, event)));
            filters.add(wrapper.wrap(onEvent));
        }
        return filters.isEmpty() ? QueryHelper.match_all_query
                : Query.of(q -> q.bool(b -> b.filter(filters)));
    }

    /**
     * The hospitals picked, within the data scope; null when nothing limits them.
     */
    public Query hospitalQuery() {
        Set<Integer> picked = null;
        if (hospitalIdPicked()) {
            picked = Set.of(hospitalId);
        } else if (hospitalIds != null && !hospitalIds.isEmpty()) {
            picked = new HashSet<>(hospitalIds);
            picked.remove(null);
        } else if (pickedRegion()) {
            BaseParam region = new BaseParam();
            region.setProvCode(provCode);
            region.setCityCode(cityCode);
            region.setCityCodes(cityCodes);
            region.setAreaCode(areaCode);
            region.setAreaCodes(areaCodes);
            picked = new HashSet<>(ConstStatSupport.regionHospitalIds(region));
        }
        Set<Integer> allowed = null;
        if (scope != null && scope.limited()) {
            if (scope.getHospitalIds() != null && !scope.getHospitalIds().isEmpty()) {
                allowed = scope.getHospitalIds();
            } else if (scope.getHospitalId() != null && scope.getHospitalId() > 0) {
                allowed = Set.of(scope.getHospitalId());
            } else {
                BaseParam region = new BaseParam();
                region.setScope(new DataScope().setProvCodes(scope.getProvCodes())
                        .setCityCodes(scope.getCityCodes()).setAreaCodes(scope.getAreaCodes()));
                allowed = new HashSet<>(ConstStatSupport.regionHospitalIds(region));
            }
        }
        Set<Integer> ids;
        if (picked == null && allowed == null) {
            return null;
        } else if (picked == null) {
            ids = allowed;
        } else if (allowed == null) {
            ids = picked;
        } else {
            ids = new HashSet<>(picked);
            ids.retainAll(allowed);
        }
        if (ids.isEmpty()) {
            return QueryHelper.match_none_query;
        }
        return QueryHelper.hospitalsQuery(new ArrayList<>(ids));
    }

    /**
     * The event picked and the branch/department limits of the scope; null when there is none.
     */
    public Query eventQuery() {
        List<Query> filters = new ArrayList<>(2);
        if (eventId != null && eventId > 0) {
            filters.add(Query.of(q -> q.term(t -> t.field(QueryHelper.EVENT_ID).value(eventId))));
        }
        if (scope != null && scope.getHospitalScopes() != null && !scope.getHospitalScopes().isEmpty()) {
            List<Query> shoulds = new ArrayList<>();
            for (DataHospitalScope hs : scope.getHospitalScopes()) {
                List<Query> parts = new ArrayList<>(2);
                addTerms(parts, QueryHelper.ctField(DataHospitalScope.BRANCH_FIELD), hs.getBranchNames());
                addTerms(parts, QueryHelper.ctField(DataHospitalScope.DEPT_FIELD), hs.getDeptNames());
                if (!parts.isEmpty()) {
                    shoulds.add(Query.of(q -> q.bool(b -> b.filter(parts))));
                }
            }
            if (!shoulds.isEmpty()) {
                Query branch = Query.of(q -> q.bool(b -> b.should(shoulds).minimumShouldMatch("1")));
                filters.add(QueryHelper.relative(QueryHelper.BASE_ID, branch));
            }
        }
        if (filters.isEmpty()) {
            return null;
        }
        return filters.size() == 1 ? filters.get(0) : Query.of(q -> q.bool(b -> b.filter(filters)));
    }

    /**
     * Values of a content field, mapped as keyword or as text with a ".keyword" sub-field.
     */
    private static void addTerms(List<Query> parts, String field, Set<String> values) {
        if (values != null && !values.isEmpty()) {
            List<FieldValue> fvs = values.stream().map(FieldValue::of).toList();
            Query plain = Query.of(q -> q.terms(t -> t.field(field).terms(tf -> tf.value(fvs))));
            Query keyword = Query.of(q -> q.terms(t -> t.field(field + ".keyword").terms(tf -> tf.value(fvs))));
            parts.add(Query.of(q -> q.bool(b -> b.should(plain, keyword).minimumShouldMatch("1"))));
        }
    }
}
