// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.script;

/**
 * Value of one field of a document made from a table row. A script subclass defines
 * {@code def map(Map row)}; the whole record is etl.data.
 */
public abstract class RowMapping {
}
