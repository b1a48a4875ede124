// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.script;

/**
 * Contents of a domain computed by a script. A script subclass defines
 * {@code def map(Map data)} returning a map (one document) or a list of maps.
 */
public abstract class DomainMapping {
}
