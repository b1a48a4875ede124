// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How a search item compares a field with its values. The code is what requests carry.
 */
public enum SearchKind {

    EQ("eq", "等于"),
    NE("ne", "不等于"),
    IN("in", "属于"),
    NOT_IN("nin", "不属于"),
    MATCH("match", "包含"),
    NOT_MATCH("nmatch", "不包含"),
    PREFIX("prefix", "开头是"),
    GT("gt", "大于"),
    GTE("gte", "大于等于"),
    LT("lt", "小于"),
    LTE("lte", "小于等于"),
    RANGE("range", "区间"),
    EXISTS("exists", "有值"),
    MISSING("missing", "无值");

    /**
     * Kind code to label, in the order above, for the search form.
     */
    public static final Map<String, String> KIND_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        for (SearchKind kind : values()) {
            map.put(kind.code, kind.label);
        }
        KIND_MAP = Collections.unmodifiableMap(map);
    }

    private final String code;
    private final String label;

    SearchKind(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String code() {
        return code;
    }

    public String label() {
        return label;
    }

    /**
     * The kind with this code (or enum name), case-insensitive; EQ when blank.
     */
    public static SearchKind of(String code) {
        if (code == null || code.isBlank()) {
            return EQ;
        }
        for (SearchKind kind : values()) {
            if (kind.code.equalsIgnoreCase(code) || kind.name().equalsIgnoreCase(code)) {
                return kind;
            }
        }
        throw new IllegalArgumentException("不支持的检索方式: " + code);
    }

    /**
     * Whether documents matching it have the searched words in the field (to highlight).
     */
    public boolean highlights() {
        return this == EQ || this == IN || this == MATCH || this == PREFIX;
    }
}
