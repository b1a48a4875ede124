// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

import java.util.List;

import org.easydoc.index.internal.document.JoinDoc;

/**
 * Picks and orders the documents of a domain.
 */
public interface DocsFilterSort {

    List<JoinDoc> filterThenSort(List<JoinDoc> docs);
}
