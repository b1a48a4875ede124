/*
 * Holds index settings and selects the event-processing entries bound to a given event name;
 * enabled starts false.
 */
package com.syrotro.station.config;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
public class IndexConfig {

    public static final String INDEX_CONFIG_CODE = "index_conf";

    private Boolean enabled = false;
    private List<String> eventProcessParamCodes;
    private List<IndexEventProcessConfig> eventProcess;

    /**
     * Returns an unmodifiable list of matches, or an empty list when nothing is configured;
     * entries with events [a,b] and [b] both match "b", while only the first matches "a".
     */
    public List<IndexEventProcessConfig> findEventProcess(String eventName) {
        if (CollectionUtils.isEmpty(eventProcess)) {
            return List.of();
        }
        return eventProcess.stream()
                .filter(it -> {
                    return CollectionUtils.isNotEmpty(it.getEvents())
                            && it.getEvents().contains(eventName);
                })
                .toList();
    }
}
