// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.chart;

import java.util.List;

import org.easydoc.elasticsearch.search.BaseParam;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Static access to the project's ConstStatSupplier bean, for parameters built by Jackson. Without
 * the bean every answer is empty.
 */
@Component
public class ConstStatSupport {

    private static volatile ConstStatSupplier supplier;

    public ConstStatSupport(ObjectProvider<ConstStatSupplier> suppliers) {
        ConstStatSupport.supplier = suppliers.getIfAvailable();
    }

    public static Integer hospitalCount(BaseParam base) {
        ConstStatSupplier s = supplier;
        return s != null ? s.hospitalCount(base) : Integer.valueOf(0);
    }

    public static List<String> regions(BaseParam base, String regionInterval) {
        ConstStatSupplier s = supplier;
        return s != null ? s.regions(base, regionInterval) : List.of();
    }

    public static List<Integer> regionHospitalIds(BaseParam base) {
        ConstStatSupplier s = supplier;
        return s != null ? s.regionHospitalIds(base) : List.of();
    }
}
