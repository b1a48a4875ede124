// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Masks a sensitive value (the "sensitive" extension of a field). The code names the rule:
 * <ul>
 * <li>name: keeps the first character (张三丰 becomes 张**);</li>
 * <li>phone / mobile: keeps the first 3 and last 4 characters;</li>
 * <li>idcard: keeps the first 6 and last 4 characters;</li>
 * <li>address: keeps the first 6 characters;</li>
 * <li>all: masks every character;</li>
 * <li>any other code: keeps the first and the last character.</li>
 * </ul>
 * keepStart / keepEnd, when set, override the rule's numbers. Lists are masked item by item;
 * values other than text are masked as their text. Null and blank values stay as they are.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Masking {

    private static final char SYMBOL = '*';

    private String code;

    private Integer keepStart;

    private Integer keepEnd;

    public Object mask(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection<?> values) {
            return values.stream().map(this::mask).toList();
        }
        String text = value.toString();
        if (text.isBlank()) {
            return value;
        }
        return maskText(text);
    }

    private String maskText(String text) {
        int start;
        int end;
        String c = code == null ? "" : code.toLowerCase();
        switch (c) {
            case "name" -> {
                start = 1;
                end = 0;
            }
            case "phone", "mobile", "tel" -> {
                start = 3;
                end = 4;
            }
            case "idcard", "idno" -> {
                start = 6;
                end = 4;
            }
            case "address", "addr" -> {
                start = 6;
                end = 0;
            }
            case "all" -> {
                start = 0;
                end = 0;
            }
            default -> {
                start = 1;
                end = 1;
            }
        }
        if (keepStart != null) {
            start = Math.max(0, keepStart);
        }
        if (keepEnd != null) {
            end = Math.max(0, keepEnd);
        }
        int[] cps = text.codePoints().toArray();
        int len = cps.length;
        if (start + end >= len) {
            // too short to keep both ends: keep at most the first character
            start = len > 1 && start > 0 ? 1 : 0;
            end = 0;
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            if (i < start || i >= len - end) {
                sb.appendCodePoint(cps[i]);
            } else {
                sb.append(SYMBOL);
            }
        }
        return sb.toString();
    }
}
