// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;

/**
 * One field of a domain.
 */
@Getter
public class FieldInfo implements FieldRule {

    private String name;

    private String label;

    private FieldDataType dataType;

    private Integer position;

    private String dicCode;

    private Double maxValue;

    private Double minValue;

    private String sunit;

    /**
     * Hospitals the field is meant for; empty means all.
     */
    private List<Integer> hospitals;

    private String features;

    @JsonIgnore
    private Set<String> featureSet = Set.of();

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasFeature(String feature) {
        return featureSet.contains(feature);
    }

    /**
     * Documents of a list domain may be ordered by this field.
     */
    public boolean sortable() {
        return hasFeature(FieldFeature.SORTABLE.name());
    }

    /**
     * Shown to system accounts only.
     */
    public boolean hidden() {
        return hasFeature(FieldFeature.HIDDEN.name());
    }

    @Override
    public boolean ignoreSecond() {
        return false;
    }

    static Set<String> parseFeatures(String features) {
        if (features == null || features.isBlank()) {
            return Set.of();
        }
        Set<String> set = new LinkedHashSet<>();
        Arrays.stream(features.split("[,;\\s]+")).filter(s -> !s.isBlank()).map(String::trim).forEach(set::add);
        return Set.copyOf(set);
    }

    public static class Builder {

        private final FieldInfo field = new FieldInfo();

        public Builder name(String name) {
            field.name = name;
            return this;
        }

        public Builder label(String label) {
            field.label = label;
            return this;
        }

        public Builder dataType(FieldDataType dataType) {
            field.dataType = dataType;
            return this;
        }

        public Builder position(Integer position) {
            field.position = position;
            return this;
        }

        public Builder dicCode(String dicCode) {
            field.dicCode = dicCode;
            return this;
        }

        public Builder maxValue(Double maxValue) {
            field.maxValue = maxValue;
            return this;
        }

        public Builder minValue(Double minValue) {
            field.minValue = minValue;
            return this;
        }

        public Builder sunit(String sunit) {
            field.sunit = sunit;
            return this;
        }

        public Builder hospitals(List<Integer> hospitals) {
            field.hospitals = hospitals == null ? List.of() : List.copyOf(hospitals);
            return this;
        }

        public Builder features(String features) {
            field.features = features;
            field.featureSet = parseFeatures(features);
            return this;
        }

        public FieldInfo build() {
            if (field.name == null || field.name.isBlank()) {
                throw new IllegalArgumentException("字段名为空");
            }
            if (field.dataType == null) {
                field.dataType = FieldDataType.TEXT;
            }
            if (field.hospitals == null) {
                field.hospitals = List.of();
            }
            return field;
        }
    }
}
