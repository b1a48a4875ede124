/*
 * Holds two sets of hospital IDs that decide whether a group of hospitals is excluded for a
 * single-disease table.
 */
package com.syrotro.station.research.vo;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单病种表排除医院设置
 */
@Getter
@Setter
public class ExcludeHospitals {
    private Set<Integer> excludes;
    private Set<Integer> exclusives;

    /**
     * The result is true when every given ID is in excludes. Otherwise it is true when exclusives
     * is non-empty and shares no ID with the input. With excludes {1,2}, the input {1} gives true.
     * The input {1,3} moves on to exclusives: {5} gives true and {3} gives false. An empty or null
     * input always gives false.
     */
    public boolean excluded(Collection<Integer> hospitalIds) {
        if (CollectionUtils.isNotEmpty(hospitalIds)) {
            if (CollectionUtils.isNotEmpty(excludes)) {
                if (excludes.containsAll(hospitalIds)) {
                    return true;
                }
            }

            if (CollectionUtils.isNotEmpty(exclusives)) {
                return Collections.disjoint(exclusives, hospitalIds);
            }
        }

        return false;
    }

}
