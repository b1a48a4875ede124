// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.easydoc.index.util.DataTypeUtil;

/**
 * The search conditions tested on documents already loaded: a document of a domain hits when it
 * meets any condition on that domain (each condition is a reason to show it). A domain without
 * conditions lets every document through.
 */
public class DocPredicate {

    private final Map<String, List<SearchItem>> domainItems;

    public DocPredicate(List<SearchItem> items) {
        this.domainItems = items.stream()
                .filter(i -> i != null && i.getDomainName() != null && i.getFieldName() != null)
                .collect(Collectors.groupingBy(SearchItem::getDomainName));
    }

    /**
     * Tests a document's content (field name to value) of the given domain.
     */
    public Predicate<Map<String, Object>> predicate(String domainName) {
        List<SearchItem> items = domainItems.get(domainName);
        if (items == null || items.isEmpty()) {
            return content -> true;
        }
        return content -> content != null && items.stream().anyMatch(i -> test(i, content.get(i.getFieldName())));
    }

    static boolean test(SearchItem item, Object value) {
        SearchKind kind = item.searchKind();
        List<Object> values = item.getValues() == null ? List.of()
                : item.getValues().stream().filter(v -> v != null && !v.toString().isBlank()).toList();
        List<Object> docValues = value instanceof Collection<?> c ? c.stream().filter(Objects::nonNull).map(o -> (Object) o).toList()
                : (value == null || value.toString().isBlank() ? List.of() : List.of(value));
        switch (kind) {
            case EXISTS:
                return !docValues.isEmpty();
            case MISSING:
                return docValues.isEmpty();
            default:
                break;
        }
        if (values.isEmpty()) {
            return true;
        }
        switch (kind) {
            case NE:
            case NOT_IN:
                return docValues.stream().noneMatch(d -> values.stream().anyMatch(v -> same(d, v)));
            case MATCH:
                return docValues.stream().anyMatch(d -> values.stream().anyMatch(v -> contains(d, v)));
            case NOT_MATCH:
                return docValues.stream().noneMatch(d -> values.stream().anyMatch(v -> contains(d, v)));
            case PREFIX:
                return docValues.stream().anyMatch(d -> values.stream().anyMatch(v ->
                        d.toString().toLowerCase().startsWith(v.toString().toLowerCase())));
            case GT:
                return docValues.stream().anyMatch(d -> compare(d, values.get(0)) > 0);
            case GTE:
                return docValues.stream().anyMatch(d -> compare(d, values.get(0)) >= 0);
            case LT:
                return docValues.stream().anyMatch(d -> compare(d, values.get(0)) < 0);
            case LTE:
                return docValues.stream().anyMatch(d -> compare(d, values.get(0)) <= 0);
            case RANGE: {
                List<Object> raw = item.getValues();
                Object from = raw.size() > 0 ? raw.get(0) : null;
                Object to = raw.size() > 1 ? raw.get(1) : null;
                return docValues.stream().anyMatch(d ->
                        (from == null || from.toString().isBlank() || compare(d, from) >= 0)
                                && (to == null || to.toString().isBlank() || compare(d, to) <= 0));
            }
            default:
                return docValues.stream().anyMatch(d -> values.stream().anyMatch(v -> same(d, v)));
        }
    }

    private static boolean same(Object a, Object b) {
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        Long day = a instanceof Number && nb == null ? timestamp(b) : null;
        if (day != null) {
            long t = ((Number) a).longValue();
            return b.toString().trim().length() <= 10 ? t >= day && t < day + DAY : t == day;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean contains(Object a, Object b) {
        return a.toString().toLowerCase().contains(b.toString().toLowerCase());
    }

    /**
     * Numbers by value; a number (a date in epoch milliseconds) against a date text by time.
     */
    private static int compare(Object a, Object b) {
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        Long t = a instanceof Number && nb == null ? timestamp(b) : null;
        if (t != null) {
            return Long.compare(((Number) a).longValue(), t);
        }
        return a.toString().compareTo(b.toString());
    }

    private static final long DAY = 24L * 3600 * 1000;

    private static Long timestamp(Object value) {
        try {
            return DataTypeUtil.castToTimestamp(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
