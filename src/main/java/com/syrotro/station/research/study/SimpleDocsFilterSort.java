/*
 * Applies a configured chain of filters and an optional sort with a limit to a list of joined
 * documents. Every filter must accept a document for it to stay. With neither filters nor sort
 * set, the input list instance itself is returned; otherwise a new list is collected.
 */
package com.syrotro.station.research.study;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.index.internal.DocsFilterSort;
import org.easydoc.index.internal.document.JoinDoc;

@Getter
@Setter
public class SimpleDocsFilterSort implements DocsFilterSort {
    
    private List<FieldValueFilter> filters;
    private FieldValueSort sort;

    public List<JoinDoc> filterThenSort(List<JoinDoc> docs) {
        if (this.filters == null && this.sort == null) {
            // The same list instance is returned, not a copy, so callers that change the result
            // change the input.
            return docs;
        }

        Stream<JoinDoc> docStream = docs.stream();
        if (this.filters != null) {
            for (FieldValueFilter filter : this.filters) {
                docStream = docStream.filter(filter);
            }
        }
        if (this.sort != null) {
            // The limit applies only after sorting and only when a sort is set, keeping the first
            // sort.limit() documents in sort order.
            docStream = docStream.sorted(this.sort).limit(this.sort.limit());
        }

        return docStream.collect(Collectors.toList());

    }
}
