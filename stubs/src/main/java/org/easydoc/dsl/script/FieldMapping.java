// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.script;

/**
 * Value of one field of a single-document domain. A script subclass defines
 * {@code def map(Map data)}, data being the loaded record (table name to row or rows).
 */
public abstract class FieldMapping {
}
