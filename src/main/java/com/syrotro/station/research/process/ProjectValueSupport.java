/*
 * Answers hospital-count and region queries for chart statistics from the local hospital cache.
 * Each call filters by the province, city, area and hospital lists in the request's base
 * parameters.
 */
package com.syrotro.station.research.process;

import com.syrotro.station.main.cache.HospitalLocalCache;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.chart.ConstStatSupplier;
import org.easydoc.elasticsearch.search.BaseParam;
import org.springframework.stereotype.Component;

/**
 * @description 从系统获取值的支持
 */
@Slf4j
@Component
public class ProjectValueSupport implements ConstStatSupplier {

    public Integer hospitalCount(BaseParam base) {
        return HospitalLocalCache.count(base.provs(), base.citys(), base.areas(), base.hosps(), true);
    }

    public List<String> regions(BaseParam base, String regionInterval) {
        // A blank interval returns an empty immutable list without consulting the cache.
        if (StringUtils.isBlank(regionInterval)) {
            return List.of();
        }
        return HospitalLocalCache.regions(base.provs(), base.citys(), base.areas(), base.hosps(), true, regionInterval);
    }

    public List<Integer> regionHospitalIds(BaseParam base) {
        return HospitalLocalCache.hospitalIds(base.provs(), base.citys(), base.areas(), base.hosps(), true);
    }
}
