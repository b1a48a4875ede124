/*
 * Orders JoinDocs by one content field read as a number, ascending unless the order is "desc" in
 * any case. Values that do not convert sort first ascending and last descending. limit gives how
 * many leading documents to take, defaulting to one.
 */
package com.syrotro.station.research.study;

import java.io.Serializable;
import java.util.Comparator;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.index.internal.document.JoinDoc;

/**
 * 字段值排序
 */
@Getter
@Setter
public class FieldValueSort implements Comparator<JoinDoc>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 排序字段名
     */
    private String sortField;
    /**
     * 排序顺序[desc|asc]
     */
    private String sortOrder;
    /**
     * 限量：表示取前size个
     */
    private Integer size;

    public int limit() {
        // Null, zero or negative sizes all mean one.
        return size != null && size > 0 ? size.intValue() : 1;
    }

    @Override
    public int compare(final JoinDoc o1, final JoinDoc o2) {
        if (o1 == o2) return 0;
        // With no sort field every pair is equal, so a stable sort keeps the input order.
        if (sortField == null || sortField.isEmpty()) return 0;
        boolean isDESC = "desc".equalsIgnoreCase(sortOrder);
        Double ld = PredicateUnit.convertToDouble(o1.getContent().get(sortField)).orElse(null);
        Double rd = PredicateUnit.convertToDouble(o2.getContent().get(sortField)).orElse(null);
        // Missing or unconvertible values rank below every number: first ascending, last
        // descending.
        if (ld == null && rd == null) return 0;
        if (ld == null) return isDESC ? 1 : -1;
        if (rd == null) return isDESC ? -1 : 1;
        if (ld > rd) {
            return isDESC ? -1 : 1;
        } else if (ld < rd) {
            return isDESC ? 1 : -1;
        } else {
            return 0;
        }
    }
}
