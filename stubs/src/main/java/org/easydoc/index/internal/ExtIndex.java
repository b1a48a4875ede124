// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;

/**
 * A definition's domains and fields as shown to users, with extra properties per field.
 */
@Getter
public class ExtIndex {

    private Integer projectId;

    private Integer eventId;

    private String version;

    private final List<DomainExt> domains = new ArrayList<>();

    public static ExtIndex of(Integer projectId, Integer eventId, String version) {
        ExtIndex index = new ExtIndex();
        index.projectId = projectId;
        index.eventId = eventId;
        index.version = version;
        return index;
    }

    public static DomainExt domain(DomainInfo domain, Consumer<DomainExt> more) {
        DomainExt ext = new DomainExt(domain);
        if (more != null) {
            more.accept(ext);
        }
        return ext;
    }

    public static FieldExt field(String domainName, FieldInfo field, Consumer<FieldExt> more) {
        FieldExt ext = new FieldExt(domainName, field);
        if (more != null) {
            more.accept(ext);
        }
        return ext;
    }

    public void addDomainFields(DomainExt domain, List<FieldExt> fields) {
        domain.fields.addAll(fields);
        domains.add(domain);
    }

    @Getter
    public static class DomainExt {
        private final String name;
        private final String label;
        private final Short type;
        private final DomainDataType dataType;
        private final Integer position;
        private final String features;
        private final Map<String, Object> ext = new LinkedHashMap<>();
        private final List<FieldExt> fields = new ArrayList<>();

        DomainExt(DomainInfo domain) {
            this.name = domain.getName();
            this.label = domain.getLabel();
            this.type = domain.getType();
            this.dataType = domain.getDataType();
            this.position = domain.getPosition();
            this.features = domain.getFeatures();
            this.hiddenDomain = domain.hidden();
        }

        private final boolean hiddenDomain;

        /**
         * Left out for accounts other than system accounts.
         */
        public boolean ignored() {
            return hiddenDomain;
        }
    }

    @Getter
    public static class FieldExt {
        private final String domainName;
        private final String name;
        private final String label;
        private final FieldDataType dataType;
        private final Integer position;
        private final String dicCode;
        private final String sunit;
        private final Double maxValue;
        private final Double minValue;
        private final String features;
        private final Map<String, Object> ext = new LinkedHashMap<>();
        private final boolean hiddenField;

        FieldExt(String domainName, FieldInfo field) {
            this.domainName = domainName;
            this.name = field.getName();
            this.label = field.getLabel();
            this.dataType = field.getDataType();
            this.position = field.getPosition();
            this.dicCode = field.getDicCode();
            this.sunit = field.getSunit();
            this.maxValue = field.getMaxValue();
            this.minValue = field.getMinValue();
            this.features = field.getFeatures();
            this.hiddenField = field.hidden();
        }

        /**
         * Left out for accounts other than system accounts.
         */
        public boolean ignored() {
            return hiddenField;
        }
    }
}
