// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.chart;

import java.util.List;

import org.easydoc.elasticsearch.search.BaseParam;

/**
 * Values the statistics take from the system rather than from the index: hospitals in the
 * regions a request selects. The project provides the bean (ProjectValueSupport).
 */
public interface ConstStatSupplier {

    /**
     * Number of hospitals in the selected regions.
     */
    Integer hospitalCount(BaseParam base);

    /**
     * Region codes (or hospital names for "hosp") at the given level: prov, city, area, hosp.
     */
    List<String> regions(BaseParam base, String regionInterval);

    /**
     * Ids of the hospitals in the selected regions (all hospitals when nothing is selected).
     */
    List<Integer> regionHospitalIds(BaseParam base);
}
