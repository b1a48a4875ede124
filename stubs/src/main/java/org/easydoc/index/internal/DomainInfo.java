// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;

/**
 * One domain (group of fields) of a project. Its type says where its documents hang: 1 the
 * subject (patient) document, 2 documents of the subject, 4 the event (medical history) document,
 * 8 documents of an event.
 */
@Getter
public class DomainInfo {

    public static final short TYPE_ROOT = 1;
    public static final short TYPE_ROOT_EXT = 2;
    public static final short TYPE_EVENT_BASE = 4;
    public static final short TYPE_EVENT_EXT = 8;

    private String name;

    private String label;

    private Short type;

    private Boolean repeatable = false;

    private String features;

    /**
     * Fields whose values identify a document of the domain; levels 2 and 3 are used in turn when
     * a value of the level before is missing.
     */
    private String[] uniqueKeys = new String[0];

    private String[] uniqueKeys2 = new String[0];

    private String[] uniqueKeys3 = new String[0];

    private Integer position;

    /**
     * Field holding the time of a document.
     */
    private String timeSeriesKey;

    private Integer minuteDiff;

    private List<FieldInfo> fields = new ArrayList<>();

    @JsonIgnore
    private Set<String> featureSet = Set.of();

    @JsonIgnore
    private final Map<String, FieldInfo> fieldMap = new LinkedHashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    public DomainDataType getDataType() {
        return Boolean.TRUE.equals(repeatable) ? DomainDataType.LIST : DomainDataType.MAP;
    }

    public FieldInfo fieldByName(String fieldName) {
        return fieldName == null ? null : fieldMap.get(fieldName);
    }

    public boolean hasFeature(String feature) {
        return featureSet.contains(feature);
    }

    /**
     * Shown to system accounts only.
     */
    public boolean hidden() {
        return hasFeature(DomainFeature.HIDDEN.name());
    }

    public boolean typeOfRoot() {
        return type != null && type == TYPE_ROOT;
    }

    public boolean typeOfRootExt() {
        return type != null && type == TYPE_ROOT_EXT;
    }

    public boolean typeOfEventBase() {
        return type != null && type == TYPE_EVENT_BASE;
    }

    public boolean typeOfEventExt() {
        return type != null && type == TYPE_EVENT_EXT;
    }

    /**
     * One document per parent: the subject and event documents, and non-repeatable domains.
     */
    public boolean single() {
        return typeOfRoot() || typeOfEventBase() || !Boolean.TRUE.equals(repeatable);
    }

    /**
     * The domain has a hospital type field (hospType).
     */
    public boolean hasHospType() {
        return fieldMap.containsKey("hospType");
    }

    public static class Builder {

        private final DomainInfo domain = new DomainInfo();

        public Builder name(String name) {
            domain.name = name;
            return this;
        }

        public Builder label(String label) {
            domain.label = label;
            return this;
        }

        public Builder type(Short type) {
            domain.type = type;
            return this;
        }

        public Builder repeatable(boolean repeatable) {
            domain.repeatable = repeatable;
            return this;
        }

        public Builder features(String features) {
            domain.features = features;
            domain.featureSet = FieldInfo.parseFeatures(features);
            return this;
        }

        public Builder uniqueKeys(String[] keys) {
            domain.uniqueKeys = trim(keys);
            return this;
        }

        public Builder uniqueKeys2(String[] keys) {
            domain.uniqueKeys2 = trim(keys);
            return this;
        }

        public Builder uniqueKeys3(String[] keys) {
            domain.uniqueKeys3 = trim(keys);
            return this;
        }

        public Builder position(Integer position) {
            domain.position = position;
            return this;
        }

        public Builder timeSeriesKey(String timeSeriesKey) {
            domain.timeSeriesKey = timeSeriesKey == null || timeSeriesKey.isBlank() ? null : timeSeriesKey.trim();
            return this;
        }

        public Builder minuteDiff(Integer minuteDiff) {
            domain.minuteDiff = minuteDiff;
            return this;
        }

        public Builder field(Function<FieldInfo.Builder, FieldInfo.Builder> spec) {
            FieldInfo field = spec.apply(FieldInfo.builder()).build();
            domain.fields.add(field);
            return this;
        }

        public DomainInfo build() {
            if (domain.name == null || domain.name.isBlank()) {
                throw new IllegalArgumentException("分组域名为空");
            }
            if (domain.type == null) {
                throw new IllegalArgumentException("分组域[" + domain.name + "]类型为空");
            }
            domain.fields = List.copyOf(domain.fields);
            domain.fields.forEach(f -> domain.fieldMap.putIfAbsent(f.getName(), f));
            return domain;
        }

        private static String[] trim(String[] keys) {
            if (keys == null) {
                return new String[0];
            }
            List<String> list = new ArrayList<>();
            for (String k : keys) {
                if (k != null && !k.isBlank()) {
                    list.add(k.trim());
                }
            }
            return list.toArray(new String[0]);
        }
    }
}
