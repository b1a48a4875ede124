// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;

/**
 * The document structure of a project, or of one event of a project: its domains and their
 * fields. A project definition has eventId {@link #CROSS_EVENT}.
 */
@Getter
public class IndexDefinition {

    /**
     * Event id of a definition that spans all events of a project.
     */
    public static final Integer CROSS_EVENT = 0;

    private Integer projectId;

    private Integer eventId = CROSS_EVENT;

    private Integer mainEventId = CROSS_EVENT;

    /**
     * Name of the project's store as configured (the project's dbName).
     */
    private String indexName;

    private String version;

    private String features;

    private Integer partitions;

    private Integer shards;

    private Integer fieldLimit;

    private List<DomainInfo> domains = new ArrayList<>();

    @JsonIgnore
    private final Map<String, DomainInfo> domainMap = new LinkedHashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Name of the project's OpenSearch index: the configured name in lower case, with characters
     * OpenSearch does not allow replaced by "_"; "station_p" + projectId when none is configured.
     */
    public String indexName() {
        String name = indexName == null ? "" : indexName.trim().toLowerCase(Locale.ROOT);
        name = name.replaceAll("[\\\\/*?\"<>|,#:\\s]", "_").replaceAll("^[-_+.]+", "");
        return name.isEmpty() ? "station_p" + projectId : name;
    }

    public DomainInfo domainByName(String name) {
        return name == null ? null : domainMap.get(name);
    }

    /**
     * The subject (patient) domain, type 1.
     */
    public DomainInfo rootDomain() {
        return firstOfType(DomainInfo.TYPE_ROOT);
    }

    /**
     * The event (medical history) domain, type 4; null in definitions without events.
     */
    public DomainInfo baseDomain() {
        return firstOfType(DomainInfo.TYPE_EVENT_BASE);
    }

    public void eachDomain(Consumer<DomainInfo> action) {
        domains.forEach(action);
    }

    public void rootExtDomains(Consumer<DomainInfo> action) {
        domains.stream().filter(DomainInfo::typeOfRootExt).forEach(action);
    }

    public void eventExtDomains(Consumer<DomainInfo> action) {
        domains.stream().filter(DomainInfo::typeOfEventExt).forEach(action);
    }

    private DomainInfo firstOfType(short type) {
        for (DomainInfo d : domains) {
            if (d.getType() != null && d.getType() == type) {
                return d;
            }
        }
        return null;
    }

    public static class Builder {

        private final IndexDefinition definition = new IndexDefinition();

        public Builder projectId(Integer projectId) {
            definition.projectId = projectId;
            return this;
        }

        public Builder eventId(Integer eventId) {
            definition.eventId = eventId;
            return this;
        }

        public Builder mainEventId(Integer mainEventId) {
            definition.mainEventId = mainEventId;
            return this;
        }

        public Builder indexName(String indexName) {
            definition.indexName = indexName;
            return this;
        }

        public Builder version(String version) {
            definition.version = version;
            return this;
        }

        public Builder feature(String features) {
            definition.features = features;
            return this;
        }

        public Builder partitions(Integer partitions) {
            definition.partitions = partitions;
            return this;
        }

        public Builder shards(Integer shards) {
            definition.shards = shards;
            return this;
        }

        public Builder fieldLimit(Integer fieldLimit) {
            definition.fieldLimit = fieldLimit;
            return this;
        }

        public Builder domain(Function<DomainInfo.Builder, DomainInfo.Builder> spec) {
            DomainInfo domain = spec.apply(DomainInfo.builder()).build();
            definition.domains.add(domain);
            return this;
        }

        public IndexDefinition build() {
            if (definition.projectId == null) {
                throw new IllegalArgumentException("项目ID为空");
            }
            definition.domains = List.copyOf(definition.domains);
            definition.domains.forEach(d -> definition.domainMap.putIfAbsent(d.getName(), d));
            return definition;
        }
    }
}
