// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.script;

/**
 * Runs on the record before mapping. A script subclass defines {@code def process(Map data)};
 * it may change the record, and returning false rejects it.
 */
public abstract class PreScript {
}
