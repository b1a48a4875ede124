// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Words searched in one field of a domain, to show where a value has them. Values are text or
 * lists of texts; matching ignores case.
 */
public interface Highlight {

    String getDomainName();

    String getFieldName();

    /**
     * Whether the value has one of the words; hits receives each word found.
     */
    boolean match(Object value, Consumer<String> hits);

    /**
     * Cuts the value's text into pieces: segments receives (text before a hit, the hit) for each
     * hit, then (the rest, null). Returns whether there was a hit; nothing is sent when not.
     */
    boolean findHits(Object value, BiConsumer<String, String> segments);

    /**
     * Wraps each hit in pre and post; replaced receives the new value (a text, or a list for a
     * list) when there was a hit. Returns whether there was one.
     */
    boolean replaceHits(Object value, String pre, String post, Consumer<Object> replaced);
}
