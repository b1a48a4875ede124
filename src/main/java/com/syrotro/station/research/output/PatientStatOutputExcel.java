/*
 * Request model for a patient statistics export. It holds an optional event filter, the fields to
 * export per domain, statistic sheets with their columns, and text highlights. Its helper methods
 * turn this into search inputs: an event id set, the union of all domains referenced, and
 * TextHighlight objects. SColumn masks values with a Masking that it builds lazily from its mask
 * code.
 */
package com.syrotro.station.research.output;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.search.dsl.Masking;
import org.easydoc.elasticsearch.search.dsl.SearchItem;
import org.easydoc.elasticsearch.search.highlight.TextHighlight;
import org.easydoc.index.internal.FieldDataType;

@Getter
@Setter
public class PatientStatOutputExcel {

    private Boolean eventMatch = false;

    private Boolean queryMatch = false;

    private Integer eventId;

    private Map<String, List<String>> fields;

    private List<StatSheet> statSheets;

    private List<HighlightInfo> highlights;

    public Set<Integer> eventIds() {
        // Returns null rather than an empty set when no event id is given.
        return this.eventId != null ? Set.of(this.eventId) : null;
    }

    public Set<String> domains() {
        // A HashSet merges domains named both in fields and in sheets, and does not keep order.
        Set<String> names = new HashSet<>();
        if (Objects.nonNull(fields)) {
            names.addAll(fields.keySet());
        }
        if (Objects.nonNull(statSheets)) {
            for (StatSheet statSheet : statSheets) {
                names.addAll(statSheet.domains);
            }
        }
        return names;
    }

    /**
     * Returns an immutable empty list when there are no highlights.
     */
    public List<TextHighlight> highlights() {
        if (CollectionUtils.isNotEmpty(this.highlights)) {
            return highlights.stream()
                    .map(HighlightInfo::highlight).toList();
        }
        return List.of();
    }

    @Getter
    @Setter
    public static class StatSheet {

        private String name;

        private String label;

        private List<String> domains;

        private List<SColumn> columns;
    }

    @Getter
    @Setter
    public static class HighlightInfo {

        private SearchItem searchItem;
        private List<String> values;

        public TextHighlight highlight() {
            // values must be non-null. It is copied into an array for TextHighlight.
            return new TextHighlight(this.searchItem, this.values.toArray(new String[0]));
        }
    }

    /**
     * Null properties are left out of the JSON. masking and masked are not serialized and are
     * filled in on first use.
     */
    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class SColumn {

        private String name;
        private String label;
        private FieldDataType dataType;

        private String unit;

        private String maskCode;

        @JsonIgnore
        private Masking masking;
        @JsonIgnore
        private Boolean masked;

        /**
         * Computed once from maskCode and then cached, where a non-empty code means masked. A
         * value set earlier through the setter takes precedence.
         */
        public boolean masked() {
            if (this.masked == null) {
                this.masked = StringUtils.isNotEmpty(this.maskCode);
            }
            return this.masked;
        }

        /**
         * The Masking is built from maskCode on the first call and reused on later calls.
         */
        public Object mask(Object sval) {
            if (this.masking == null) {
                this.masking = new Masking().setCode(this.maskCode);
            }
            return this.masking.mask(sval);
        }
    }
}
