// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.IndexDefinition;

/**
 * A column of a result table or export: a field of a domain. A column whose field is not in the
 * index definition (e.g. a value a post-view computes) is virtual and keyed by its field name.
 * In a hit's content, a column of the hit's own domain is under its field name, a column of
 * another domain under "domainName.fieldName" (see ResultOption).
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultColumn {

    private String domainName;

    private String fieldName;

    private String fieldLabel;

    private Short domainType;

    private FieldDataType dataType;

    @JsonIgnore
    private FieldInfo field;

    /**
     * Not backed by a field of the definition (or not rebuilt against one).
     */
    public boolean asVirtual() {
        return field == null;
    }

    /**
     * A column for every field of every domain.
     */
    public static List<ResultColumn> buildFrom(IndexDefinition definition) {
        List<ResultColumn> columns = new ArrayList<>();
        for (DomainInfo domain : definition.getDomains()) {
            for (FieldInfo field : domain.getFields()) {
                columns.add(of(domain, field));
            }
        }
        return columns;
    }

    /**
     * The column of a field, or the columns of all fields of the domain when fieldName is blank;
     * empty when the definition has no such domain or field.
     */
    public static List<ResultColumn> buildWith(IndexDefinition definition, String domainName, String fieldName) {
        DomainInfo domain = StringUtils.isBlank(domainName) ? null : definition.domainByName(domainName);
        if (domain == null) {
            return List.of();
        }
        List<ResultColumn> columns = new ArrayList<>();
        for (FieldInfo field : domain.getFields()) {
            if (StringUtils.isBlank(fieldName) || fieldName.equals(field.getName())) {
                columns.add(of(domain, field));
            }
        }
        return columns;
    }

    /**
     * Completes requested columns from the definition (label, types, field); a column without a
     * field name stands for all fields of its domain. Columns not found stay, as virtual ones.
     */
    public static List<ResultColumn> rebuildColumns(IndexDefinition definition, List<ResultColumn> columns) {
        List<ResultColumn> rebuilt = new ArrayList<>();
        if (columns == null) {
            return rebuilt;
        }
        for (ResultColumn column : columns) {
            if (column == null) {
                continue;
            }
            DomainInfo domain = StringUtils.isBlank(column.getDomainName()) ? null
                    : definition.domainByName(column.getDomainName());
            if (domain != null && StringUtils.isBlank(column.getFieldName())) {
                rebuilt.addAll(buildWith(definition, domain.getName(), null));
                continue;
            }
            FieldInfo field = domain == null ? null : domain.fieldByName(column.getFieldName());
            if (field != null) {
                column.setField(field);
                column.setDomainType(domain.getType());
                column.setDataType(field.getDataType());
                if (StringUtils.isBlank(column.getFieldLabel())) {
                    column.setFieldLabel(field.getLabel());
                }
            } else {
                column.setField(null);
                if (StringUtils.isBlank(column.getFieldLabel())) {
                    column.setFieldLabel(column.getFieldName());
                }
            }
            rebuilt.add(column);
        }
        return rebuilt;
    }

    private static ResultColumn of(DomainInfo domain, FieldInfo field) {
        ResultColumn column = new ResultColumn();
        column.setDomainName(domain.getName());
        column.setFieldName(field.getName());
        column.setFieldLabel(field.getLabel());
        column.setDomainType(domain.getType());
        column.setDataType(field.getDataType());
        column.setField(field);
        return column;
    }
}
