// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a user may see in a project: hospitals (by id or by region codes), sensitive data, and
 * branch/department limits inside a single hospital. Empty limits mean no limit.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DataScope {

    private Integer hospitalId;

    private Integer mainHospitalId;

    private Set<Integer> hospitalIds;

    private Set<String> provCodes;

    private Set<String> cityCodes;

    private Set<String> areaCodes;

    /**
     * May see sensitive fields unmasked.
     */
    private Boolean sensViewable;

    /**
     * May export sensitive fields unmasked.
     */
    private Boolean sensReportable;

    private List<DataHospitalScope> hospitalScopes;

    /**
     * The kind of limit: "hosp" (hospital list), "area", "city", "prov" (region codes) or "all".
     */
    public String type() {
        if (notEmpty(hospitalIds) || (hospitalId != null && hospitalId > 0)) {
            return "hosp";
        }
        if (notEmpty(areaCodes)) {
            return "area";
        }
        if (notEmpty(cityCodes)) {
            return "city";
        }
        if (notEmpty(provCodes)) {
            return "prov";
        }
        return "all";
    }

    /**
     * Whether a hospital in the given province, city and area lies in the region limits; true
     * when no region code is set. As in type() and the program's hospital filter, only the most
     * specific level that has codes decides (area, then city, then province).
     */
    public boolean include(String prov, String city, String area) {
        if (notEmpty(areaCodes)) {
            return area != null && areaCodes.contains(area);
        }
        if (notEmpty(cityCodes)) {
            return city != null && cityCodes.contains(city);
        }
        if (notEmpty(provCodes)) {
            return prov != null && provCodes.contains(prov);
        }
        return true;
    }

    /**
     * Whether hospitals are limited at all (by id or by region).
     */
    public boolean limited() {
        return !"all".equals(type());
    }

    private static boolean notEmpty(Set<?> set) {
        return set != null && !set.isEmpty();
    }
}
