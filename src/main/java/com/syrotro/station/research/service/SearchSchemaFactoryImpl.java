/*
 * Builds the search schema for a project: the events that can be searched and the modules of
 * domains and fields offered for each. Events and modules come from the project's metadata, and
 * domains and fields from each event's index definition. Each field's autocomplete option comes
 * from the project's field extension info. One overload covers all active events and merges
 * modules by name; the other covers a single event.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.metadata.model.ProjectEventInfo;
import com.syrotro.station.metadata.model.ProjectEventModule;
import com.syrotro.station.metadata.service.ProjectEventInfoService;
import com.syrotro.station.metadata.service.ProjectEventModuleService;
import com.syrotro.station.research.model.FieldExtProp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.search.SearchSchemaFactory;
import org.easydoc.elasticsearch.search.dsl.FieldSearchOption;
import org.easydoc.elasticsearch.search.dsl.SearchSchema;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.springframework.stereotype.Component;

/**
 * 用于数据检索的描述
 */
@Component
@RequiredArgsConstructor
public class SearchSchemaFactoryImpl implements SearchSchemaFactory {

    private final ProjectEventInfoService eventInfoService;

    private final ProjectEventModuleService eventModuleService;

    private final FieldExtInfoService fieldExtInfoService;

    /**
     * Lists every active event, but skips a module name already seen under an earlier event, so
     * the first event's version of that module wins.
     */
    @Override
    public SearchSchema getSearchSchema(Integer projectId) {
        List<ProjectEventInfo> eventInfos = this.eventInfoService.activeEventsInProject(projectId);
        List<SearchSchema.Event> events = new ArrayList<>();
        List<SearchSchema.Module> modules = new ArrayList<>();
        Set<String> moduleNames = new HashSet<>(32);

        // Autocomplete options are loaded once for the whole project, keyed by domain name and
        // then by field name.
        Map<String, Map<String, FieldSearchOption>> extInfoMap = this.fieldExtInfoService.fieldExpItems(projectId, FieldExtProp.autocomplete, FieldSearchOption.class);

        for (ProjectEventInfo eventInfo : eventInfos) {
            Integer eventId = eventInfo.getId();
            events.add(new SearchSchema.Event(eventId, eventInfo.getName()));
            List<ProjectEventModule> eventModules = this.eventModuleService.findAllByProjectAndEvent(projectId, eventId);
            // An event with no modules still appears in the events list.
            if (eventModules.isEmpty()) {
                continue;
            }
            // The index definition is per event, so domain lookups inside this loop use that
            // event's fields.
            IndexDefinition definition = IndexDefinitionSupplier.get(projectId, eventId);
            for (ProjectEventModule eventModule : eventModules) {
                String moduleName = eventModule.getName();
                if (moduleNames.contains(moduleName)) {
                    // 此模块已经存在，不再处理
                    continue;
                }
                // The name is marked as seen before its domains are built, so a module that yields
                // no domains still blocks later modules of the same name.
                moduleNames.add(moduleName);
                String domainNames = eventModule.getDomainNames();
                List<SearchSchema.DomainField> domains = buildDomains(domainNames, definition, extInfoMap, false);
                if (!domains.isEmpty()) {
                    modules.add(new SearchSchema.Module(eventModule.getName(), eventModule.getStyle(), domains));
                }
            }
        }

        return new SearchSchema(projectId, events, modules);
    }

    /**
     * Covers one event. Its modules are not merged by name, and modules with blank domain names
     * are skipped before any domains are built.
     */
    @Override
    public SearchSchema getSearchSchema(Integer projectId, Integer eventId) {
        ProjectEventInfo eventInfo = this.eventInfoService.get(eventId);
        List<SearchSchema.Event> events = List.of(new SearchSchema.Event(eventId, eventInfo.getName()));
        List<SearchSchema.Module> modules = new ArrayList<>();

        IndexDefinition definition = IndexDefinitionSupplier.get(projectId, eventId);
        Map<String, Map<String, FieldSearchOption>> extInfoMap = this.fieldExtInfoService.fieldExpItems(projectId, FieldExtProp.autocomplete, FieldSearchOption.class);
        List<ProjectEventModule> eventModules = this.eventModuleService.findAllByProjectAndEvent(projectId, eventId);
        if (!eventModules.isEmpty()) {
            for (ProjectEventModule eventModule : eventModules) {
                String moduleName = eventModule.getName();
                String domainNames = eventModule.getDomainNames();
                if (StringUtils.isNotBlank(domainNames)) {
                    List<SearchSchema.DomainField> domains = buildDomains(domainNames, definition, extInfoMap, true);
                    if (!domains.isEmpty()) {
                        modules.add(new SearchSchema.Module(moduleName, eventModule.getStyle(), domains));
                    }
                }
            }
        }
        return new SearchSchema(projectId, events, modules);
    }

    /**
     * Splits the comma-separated domain names without trimming and looks up each one in the
     * definition; unknown names and domains with no fields are dropped. For "a,b" where b is not
     * defined, only a domain for a is returned.
     */
    private List<SearchSchema.DomainField> buildDomains(String domainNames,
                                                        IndexDefinition definition,
                                                        Map<String, Map<String, FieldSearchOption>> extInfoMap,
                                                        boolean singleEvent) {
        if (StringUtils.isNotBlank(domainNames)) {
            return Arrays.stream(domainNames.split(","))
                    .map(dn -> {
                        DomainInfo domainInfo = definition.domainByName(dn);
                        if (Objects.nonNull(domainInfo)) {
                            // The event id is left null for root and root-extension domains, and
                            // whenever the schema covers a single event; otherwise the
                            // definition's event id tags the domain.
                            Integer eventId = (singleEvent || domainInfo.typeOfRoot() || domainInfo.typeOfRootExt()) ? null : definition.getEventId();
                            SearchSchema.Domain domain = SearchSchema.domain(eventId, domainInfo);
                            List<SearchSchema.Field> fields = domainInfo.getFields().stream()
                                    .map(fieldInfo -> SearchSchema.field(fieldInfo, extInfoMap.getOrDefault(dn, Map.of()).get(fieldInfo.getName())))
                                    .toList();
                            if (!fields.isEmpty()) {
                                return new SearchSchema.DomainField(domain, fields);
                            }
                        }
                        return null;
                    })
                    .filter(Objects::nonNull).toList();
        } else {
            // Blank or null domain names give an empty list, and callers then drop the module.
            return List.of();
        }
    }
}
