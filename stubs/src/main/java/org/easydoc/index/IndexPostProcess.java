// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.Map;
import java.util.Set;

import org.easydoc.index.internal.IndexDefinition;

/**
 * Computes document values after documents were stored.
 * <p>
 * It runs when one of the domains it watches was written (always when it watches none) and is
 * given the contents of the domains it includes (all when none). It returns contents by domain
 * name: a map is merged into the domain's (single or given "_id") document, a list replaces the
 * domain's documents.
 */
public interface IndexPostProcess {

    Set<String> watchs();

    Set<String> includes();

    Map<String, Object> doProcess(IndexDefinition definition, Map<String, Object> source);
}
