// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.script;

/**
 * Runs on the mapped contents (domain name to contents) after mapping. A script subclass defines
 * {@code def process(Map result)}; it may change them; the record is etl.data.
 */
public abstract class PostScript {
}
