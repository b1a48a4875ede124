// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * A field together with its domain, with extra properties.
 */
@Getter
public class FlatField {

    private String domainName;

    private String domainLabel;

    private Short domainType;

    private String fieldName;

    private String label;

    private FieldDataType dataType;

    private String dicCode;

    private String sunit;

    private Integer position;

    private final Map<String, Object> ext = new LinkedHashMap<>();

    public static FlatField of(DomainInfo domain, FieldInfo field) {
        FlatField f = new FlatField();
        f.domainName = domain.getName();
        f.domainLabel = domain.getLabel();
        f.domainType = domain.getType();
        f.fieldName = field.getName();
        f.label = field.getLabel();
        f.dataType = field.getDataType();
        f.dicCode = field.getDicCode();
        f.sunit = field.getSunit();
        f.position = field.getPosition();
        return f;
    }

    /**
     * domainName.fieldName
     */
    public String getName() {
        return domainName + "." + fieldName;
    }

    public FlatField setPosition(Integer position) {
        this.position = position;
        return this;
    }
}
