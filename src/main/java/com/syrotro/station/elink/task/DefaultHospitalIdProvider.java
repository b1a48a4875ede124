/*
 * Resolves a hospital code to its id through the mapper and keeps each result in a static cache
 * shared by all instances.
 */
package com.syrotro.station.elink.task;

import com.syrotro.station.main.common.mapper.SysHospitalIdCodeMapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.easyloader.mysql.load.HospitalIdProvider;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DefaultHospitalIdProvider implements HospitalIdProvider {

    private static final Map<String, Integer> CODE_ID_CACHE = new ConcurrentHashMap<>(1024);

    private final SysHospitalIdCodeMapper mapper;

    @Override
    public Integer getIdByCode(String code) {
        // If the mapper returns null, nothing is cached and the next call queries again; a null
        // code throws, as ConcurrentHashMap does not accept null keys.
        return CODE_ID_CACHE.computeIfAbsent(code, mapper::findHospitalIdByCode);
    }
}
