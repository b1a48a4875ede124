/*
 * Fills hospital-related fields into index event updates: for an event's base document it looks up
 * the hospital by id in a local cache and returns its name, a test or production type, its
 * province, city and area codes and, when the base domain defines the matching name fields, the
 * region names. The Spring bean hands itself to the post-process context after construction.
 * getInstance builds one delegate per project from that project's index definition, deciding once
 * which region names are needed, and keeps it in a static concurrent map. The delegate watches and
 * includes only the base domain name. Its event-based doProcess returns the updates nested under
 * the base document's domain name, or an empty map when nothing was found.
 */
package com.syrotro.station.elink.process;

import com.syrotro.station.main.cache.GeoInfoCache;
import com.syrotro.station.main.cache.HospitalLocalCache;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.IndexEventPostProcess;
import org.easydoc.index.IndexEventPostProcessFactory;
import org.easydoc.index.IndexPostProcessContext;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.stereotype.Component;

@Component
public class FillHospitalProcess implements IndexEventPostProcessFactory {

    /**
     * Keyed by project id only and never cleared, so each delegate is reused for the life of the
     * class.
     */
    private static final Map<Integer, IndexEventPostProcess> processCache = new ConcurrentHashMap<>(16);

    /**
     * Per-project settings; each of the three flags records whether the base domain declares
     * provName, cityName or areaName.
     */
    private record IndexPostProcessDelegate(
            Set<String> names,
            boolean needProvName, boolean needCityName, boolean needAreaName
    ) implements IndexEventPostProcess {

        @Override
        public Set<String> watchs() {
            return names;
        }

        @Override
        public Set<String> includes() {
            return names;
        }

        /**
         * This map-based variant yields no updates; only the event-based variant fills fields.
         */
        @Override
        public Map<String, Object> doProcess(IndexDefinition definition, Map<String, Object> source) {
            // ignore
            return Map.of();
        }

        @Override
        public Map<String, Object> doProcess(IndexDefinition definition, EventDoc eventDoc) {
            JoinDoc baseDoc = eventDoc.getBaseDoc();
            Integer hospitalId = baseDoc.getHospitalId();
            HospitalLocalCache.HospitalCore hospital = HospitalLocalCache.get(hospitalId);
            Map<String, Object> updated = new HashMap<>(8);

            if (Objects.nonNull(hospital)) {
                updated.put("hospName", hospital.name());
                String pcode = hospital.prov();
                String ccode = hospital.city();
                String acode = hospital.area();
                if (definition.baseDomain().hasHospType()) {
                    // "T" marks a test hospital and "P" any other; the type is written only when
                    // the base domain has a hospital type.
                    String hospType = hospital.isTest() ? "T" : "P";
                    updated.put("hospType", hospType);
                }
                // Each region code is written only when it is non-empty, and its name only when
                // its flag is set, so a hospital with a province but no area gets hospProv but no
                // hospArea.
                if (StringUtils.isNotEmpty(pcode)) {
                    updated.put("hospProv", pcode);
                    if (needProvName) {
                        updated.put("provName", GeoInfoCache.get(pcode).name());
                    }
                }
                if (StringUtils.isNotEmpty(ccode)) {
                    updated.put("hospCity", ccode);
                    if (needCityName) {
                        updated.put("cityName", GeoInfoCache.get(ccode).name());
                    }
                }
                if (StringUtils.isNotEmpty(acode)) {
                    updated.put("hospArea", acode);
                    if (needAreaName) {
                        updated.put("areaName", GeoInfoCache.get(acode).name());
                    }
                }


            }
            // The pattern match also skips a null or non-numeric FH_ID; this name is looked up
            // whether or not the main hospital was found.
            if (baseDoc.value("FH_ID") instanceof Number fhId) {
                updated.put("FH_NAME", HospitalLocalCache.getName(fhId.intValue()));
            }
            // Example: an unknown hospital with no FH_ID leaves updated empty, so an empty map is
            // returned rather than an empty domain entry.
            if (!updated.isEmpty()) {
                return Map.of(baseDoc.getDomainName(), updated);
            }
            return Map.of();
        }
    }


    @PostConstruct
    public void init() {
        // Runs once after Spring has built the bean, handing this factory to the post-process
        // context.
        IndexPostProcessContext.register(this);
    }

    @Override
    public IndexEventPostProcess getInstance(Integer projectId, Integer eventId, Integer hospitalId) {
        // The delegate is built only on the first call for a project; later calls with a different
        // eventId or hospitalId get that same delegate.
        return processCache.computeIfAbsent(projectId, k -> {
            IndexDefinition definition = IndexDefinitionSupplier.get(projectId, eventId);
            DomainInfo base = definition.baseDomain();
            String baseName = base.getName();
            boolean needProvName = Objects.nonNull(base.fieldByName("provName"));
            boolean needCityName = Objects.nonNull(base.fieldByName("cityName"));
            boolean needAreaName = Objects.nonNull(base.fieldByName("areaName"));
            return new IndexPostProcessDelegate(Collections.singleton(baseName), needProvName, needCityName, needAreaName);
        });
    }
}
