/*
 * Builds the column headers and sheet layout for a document export from an index definition and
 * either a template config or a map of domain names to field names. prepare() must run before
 * anything reads headers or sheets: it rebuilds the headers, one per domain that still has
 * exportable fields, indexes them by domain name, and then groups them into sheets. Each of the
 * two steps throws IllegalArgumentException when its result is empty. Field filtering removes
 * desensitized fields when sensitive is true and removes export excludes in every case.
 * allMhExtDomains and resetRepeat work on the headers that prepare built, so before prepare they
 * find nothing.
 */
package com.syrotro.station.research.output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.IndexDefinition;

@Getter
@Setter
public class OutputOption {

    private static final List<OutputIndexColumn> defaultIndexColumns = List.of(
            OutputIndexColumn.BASE_ID, OutputIndexColumn.HOSPITAL_ID
    );

    /**
     * Starts as the shared immutable list of BASE_ID and HOSPITAL_ID.
     */
    private List<OutputIndexColumn> indexColumns = defaultIndexColumns;

    /**
     * Used by fixDocLimit for repeatable domains that have no explicit limit.
     */
    private Integer globalDocLimit = 3;

    private IndexDefinition definition;
    private String filePath;

    /**
     * When true, filterFields drops every field listed in deseFields.
     */
    private Boolean sensitive = true; // 是否进行脱敏

    /**
     * When non-null, this decides both headers and sheets, and fields and direction are ignored.
     */
    private TemplateConfig config; // 字段配置

    /**
     * Maps a domain name to the field names to export, in that order, and is used only when config
     * is null. A null or empty map exports every domain with all of its fields.
     */
    private Map<String, List<String>> fields;

    /**
     * Used only when config is null: horizontal gives one sheet with all headers, and any other
     * value gives one vertical sheet per header.
     */
    private String direction = Direction.horizontal.name();

    private Map<String, Set<String>> deseFields;

    private Map<String, Set<String>> exportExcludes;

    /**
     * Never returns null, so filterFields can call isEmpty and getOrDefault without a null check.
     */
    public Map<String, Set<String>> getDeseFields() {
        return this.deseFields != null ? this.deseFields : Collections.emptyMap();
    }

    public Map<String, Set<String>> getExportExcludes() {
        return this.exportExcludes != null ? this.exportExcludes : Collections.emptyMap();
    }

    /**
     * Also true when the domain has no entry in the map.
     */
    private boolean notContainIn(Map<String, Set<String>> fields, String domainName, String fieldName) {
        return !fields.getOrDefault(domainName, Collections.emptySet()).contains(fieldName);
    }

    private final List<OutputHeader> headers = new ArrayList<>();

    /**
     * Keyed by domain name, so a later header with the same name replaces an earlier one.
     */
    private final Map<String, OutputHeader> headerMap = new HashMap<>();

    private final List<OutputSheet> sheets = new ArrayList<>();

    /**
     * parseHeader returns null when filtering leaves a domain with no fields, and such domains get
     * no header.
     */
    private void addHeader(OutputHeader header) {
        if (Objects.nonNull(header)) {
            this.headers.add(header);
        }
    }

    /**
     * Order matters: prepareSheets reads the headers that prepareHeaders has just built.
     */
    public void prepare() {
        prepareHeaders();
        prepareSheets();
    }

    private void prepareSheets() {
        // Cleared so that repeated prepare calls do not add duplicate sheets.
        sheets.clear();
        if (Objects.nonNull(config)) {
            if (CollectionUtils.isNotEmpty(config.getSheets())) {
                for (TemplateSheet ts : config.getSheets()) {
                    List<String> names = ts.getDomainNames();
                    // Headers keep the order of this.headers, not the order of the sheet's domain
                    // names. A template sheet with no matching header is skipped.
                    List<OutputHeader> ohs = this.headers.stream().filter(h -> names.contains(h.getDomain().getName())).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(ohs)) {
                        this.sheets.add(new OutputSheet(ts.getName(), ts.getDirection(), ohs));
                    }
                }
            }
        } else if (Objects.equals(this.direction, Direction.horizontal.name())) {
            // The sheet shares this.headers itself rather than a copy.
            this.sheets.add(new OutputSheet("sheet1", Direction.horizontal.name(), this.headers));
        } else {
            this.headers.forEach(h -> {
                // Each vertical sheet sets its header's doc limit to -1, which replaces the limit
                // chosen in prepareHeaders.
                h.setDocLimit(-1);
                DomainInfo di = h.getDomain();
                this.sheets.add(new OutputSheet(di.getLabel(), Direction.vertical.name(), Collections.singletonList(h)));
            });
        }
        // This can only happen in the config branch, because prepareHeaders already guarantees at
        // least one header for the other two branches.
        if (CollectionUtils.isEmpty(sheets)) {
            throw new IllegalArgumentException("导出文件sheet列表为空");
        }
    }

    private void prepareHeaders() {
        this.headers.clear();
        this.headerMap.clear();
        if (Objects.nonNull(config)) {
            for (TemplateDomain domain : config.getDomains()) {
                // Template domains that the definition does not contain are skipped silently.
                DomainInfo domainInfo = definition.domainByName(domain.getDomainName());
                if (domainInfo != null) {
                    this.addHeader(parseHeader(domain, domainInfo));
                }
            }
        } else {
            // Domains follow the definition's order, not the key order of fields.
            Set<String> domainNames = MapUtils.isEmpty(fields) ? null : fields.keySet();
            boolean hasDomains = CollectionUtils.isNotEmpty(domainNames);
            for (DomainInfo domain : definition.getDomains()) {
                String dn = domain.getName();
                if (hasDomains) {
                    if (domainNames.contains(dn)) {
                        // If a domain maps to an empty list, filterFields sees no custom names and
                        // exports all of that domain's fields.
                        this.addHeader(parseHeader(domain, fields.get(dn)));
                    }
                } else {
                    this.addHeader(parseHeader(domain));
                }
            }
        }
        if (CollectionUtils.isEmpty(this.headers)) {
            throw new IllegalArgumentException("导出字段列表为空");
        }
        for (OutputHeader header : this.headers) {
            this.headerMap.put(header.domainName(), header);
        }
    }

    private OutputHeader parseHeader(TemplateDomain domain, DomainInfo domainInfo) {
        OutputHeader header = this.parseHeader(domainInfo, domain.getFields(), domain.getDocLimit());
        // The template's firstAndLast flag is copied only when a header was actually produced.
        if (Objects.nonNull(header) && domain.firstAndLast()) {
            header.setFirstAndLast(true);
        }
        return header;
    }

    private OutputHeader parseHeader(DomainInfo domainInfo) {
        return this.parseHeader(domainInfo, null, null);
    }

    private OutputHeader parseHeader(DomainInfo domainInfo, List<String> fieldNames) {
        return this.parseHeader(domainInfo, fieldNames, null);
    }

    /**
     * Returns null when no field survives filtering, and that domain is then left out of the
     * export.
     */
    private OutputHeader parseHeader(DomainInfo domainInfo, List<String> fieldNames, Integer docLimit) {
        String domainName = domainInfo.getName();
        List<FieldInfo> fields = this.filterFields(domainName, domainInfo.getFields(), fieldNames);
        if (CollectionUtils.isEmpty(fields)) {
            return null;
        }
        OutputHeader header = new OutputHeader(domainInfo, fields);
        header.setDocLimit(this.fixDocLimit(docLimit, domainInfo));
        return header;
    }

    /**
     * An explicit limit always wins, for example 5 stays 5. With no limit, a non-repeatable domain
     * gets 1 and a repeatable one gets globalDocLimit, which is 3 by default.
     */
    private Integer fixDocLimit(Integer docLimit, DomainInfo domainInfo) {
        if (Objects.nonNull(docLimit)) {
            return docLimit;
        }
        if (!domainInfo.getRepeatable()) {
            return 1;
        }
        return globalDocLimit;
    }

    private List<FieldInfo> filterFields(String domainName, List<FieldInfo> fields, List<String> fieldNames) {
        boolean hasCustoms = CollectionUtils.isNotEmpty(fieldNames);
        Stream<FieldInfo> fieldStream;
        if (hasCustoms) {
            // Custom names keep their given order. Names that match no field in the domain are
            // dropped, and a name given twice yields the field twice.
            fieldStream = fieldNames.stream().map(n -> fields.stream().filter(f -> Objects.equals(n, f.getName())).findAny().orElse(null)).filter(Objects::nonNull);
        } else {
            fieldStream = fields.stream();
        }
        if (sensitive) {
            // 脱敏字段
            Map<String, Set<String>> deseFields = this.getDeseFields();
            if (!deseFields.isEmpty()) {
                fieldStream = fieldStream.filter(o -> notContainIn(deseFields, domainName, o.getName()));
            }
        }
        // Export excludes apply whether or not sensitive is set.
        Map<String, Set<String>> excludes = this.getExportExcludes();
        if (!excludes.isEmpty()) {
            fieldStream = fieldStream.filter(o -> notContainIn(excludes, domainName, o.getName()));
        }
        return fieldStream.collect(Collectors.toList());
    }

    /**
     * Returns, in header order, the names of header domains for which typeOfEventExt is true.
     */
    public List<String> allMhExtDomains() {
        return this.headers.stream()
                .map(OutputHeader::getDomain)
                .filter(DomainInfo::typeOfEventExt)
                .map(DomainInfo::getName)
                .collect(Collectors.toList());
    }

    /**
     * Unknown domain names are ignored. count must be non-null, and it is narrowed to int.
     */
    public void resetRepeat(String dn, Long count) {
        OutputHeader header = this.headerMap.get(dn);
        if (Objects.nonNull(header)) {
            header.setRepeat(count.intValue());
        }
    }
}
