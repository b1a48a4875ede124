// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.highlight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.easydoc.elasticsearch.search.dsl.Highlight;
import org.easydoc.elasticsearch.search.dsl.SearchItem;

/**
 * Highlights the given words in the field of a search item.
 */
public class TextHighlight implements Highlight {

    private final String domainName;
    private final String fieldName;
    private final List<String> words;

    public TextHighlight(SearchItem item, String... words) {
        this.domainName = item.getDomainName();
        this.fieldName = item.getFieldName();
        // longest first, so that a longer word wins where two start at the same place
        this.words = Arrays.stream(words).filter(Objects::nonNull).map(String::trim)
                .filter(w -> !w.isEmpty()).distinct()
                .sorted(Comparator.comparingInt(String::length).reversed()).toList();
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public boolean match(Object value, Consumer<String> hits) {
        boolean found = false;
        for (String text : texts(value)) {
            int i = 0;
            while (i < text.length()) {
                String w = wordAt(text, i);
                if (w != null) {
                    found = true;
                    hits.accept(text.substring(i, i + w.length()));
                    i += w.length();
                } else {
                    i++;
                }
            }
        }
        return found;
    }

    @Override
    public boolean findHits(Object value, BiConsumer<String, String> segments) {
        List<String> texts = texts(value);
        String text = value instanceof Collection<?> ? String.join(", ", texts) : (texts.isEmpty() ? null : texts.get(0));
        if (text == null || !match(text, w -> { })) {
            return false;
        }
        int last = 0;
        int i = 0;
        while (i < text.length()) {
            String w = wordAt(text, i);
            if (w != null) {
                segments.accept(text.substring(last, i), text.substring(i, i + w.length()));
                i += w.length();
                last = i;
            } else {
                i++;
            }
        }
        segments.accept(text.substring(last), null);
        return true;
    }

    @Override
    public boolean replaceHits(Object value, String pre, String post, Consumer<Object> replaced) {
        if (value instanceof Collection<?> values) {
            boolean found = false;
            List<Object> out = new ArrayList<>(values.size());
            for (Object v : values) {
                if (v instanceof String s && match(s, w -> { })) {
                    found = true;
                    out.add(wrap(s, pre, post));
                } else {
                    out.add(v);
                }
            }
            if (found) {
                replaced.accept(out);
            }
            return found;
        }
        if (value instanceof String s && match(s, w -> { })) {
            replaced.accept(wrap(s, pre, post));
            return true;
        }
        return false;
    }

    private String wrap(String text, String pre, String post) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            String w = wordAt(text, i);
            if (w != null) {
                sb.append(pre).append(text, i, i + w.length()).append(post);
                i += w.length();
            } else {
                sb.append(text.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    private String wordAt(String text, int i) {
        for (String w : words) {
            if (text.regionMatches(true, i, w, 0, w.length())) {
                return w;
            }
        }
        return null;
    }

    private static List<String> texts(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof Collection<?> values) {
            return values.stream().filter(Objects::nonNull).map(Object::toString).toList();
        }
        return List.of(value.toString());
    }
}
