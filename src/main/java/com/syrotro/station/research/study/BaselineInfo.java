/*
 * Baseline settings, whose name falls back to a fixed Chinese label for baseline when none is set.
 */
package com.syrotro.station.research.study;

import org.apache.commons.lang3.StringUtils;

/**
 * 基线相关配置(重要，作为其它时点的基准)
 */
public class BaselineInfo extends StudyInfo {

    private static final long serialVersionUID = 1517598962936043075L;

    @Override
    public String getName() {
        String name = super.getName();
        // A null or blank name yields the fallback label, so headers never show an empty baseline
        // name.
        return StringUtils.isAllBlank(name) ? "基线" : name;
    }
}
