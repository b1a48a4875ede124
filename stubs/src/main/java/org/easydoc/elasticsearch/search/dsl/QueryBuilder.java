// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.json.JsonData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.easydoc.elasticsearch.search.highlight.TextHighlight;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.util.DataTypeUtil;

/**
 * Turns search conditions into a query on the searched documents (of one domain type, or of one
 * domain): a condition on a field of the searched documents applies to them; one on another
 * domain applies through the shared event (baseId) when both are event documents, else through the
 * shared patient (rootId). Words of positive text conditions are collected as highlights.
 */
public class QueryBuilder {

    private final IndexDefinition definition;
    private final short targetType;
    private final String targetDomain;
    private final List<Highlight> highlights;

    public QueryBuilder(IndexDefinition definition, short targetType, String targetDomain, List<Highlight> highlights) {
        this.definition = definition;
        this.targetType = targetType;
        this.targetDomain = targetDomain;
        this.highlights = highlights;
    }

    /**
     * The query of a group, or null when it has no condition.
     */
    public Query build(SearchQuery group) {
        if (group == null) {
            return null;
        }
        List<Query> parts = new ArrayList<>();
        if (group.getItems() != null) {
            group.getItems().stream().filter(Objects::nonNull).map(this::item).forEach(parts::add);
        }
        if (group.getGroups() != null) {
            group.getGroups().stream().map(this::build).filter(Objects::nonNull).forEach(parts::add);
        }
        if (parts.isEmpty()) {
            return null;
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        if (group.orLogic()) {
            return Query.of(q -> q.bool(b -> b.should(parts).minimumShouldMatch("1")));
        }
        return Query.of(q -> q.bool(b -> b.filter(parts)));
    }

    /**
     * The query of one condition on the searched documents.
     */
    public Query item(SearchItem item) {
        DomainInfo domain = item.getDomainName() == null ? null : definition.domainByName(item.getDomainName());
        if (domain == null || item.getFieldName() == null || item.getFieldName().isBlank()) {
            return QueryHelper.match_none_query;
        }
        SearchKind kind = item.searchKind();
        List<Object> raw = item.getValues() == null ? List.of() : item.getValues();
        List<Object> values = raw.stream().filter(v -> v != null && !v.toString().isBlank()).toList();
        if (kind.highlights() && !values.isEmpty()) {
            highlights.add(new TextHighlight(item, values.stream().map(Object::toString).toArray(String[]::new)));
        }
        FieldDataType mapped = FieldPaths.mappedType(definition, item.getFieldName());
        boolean date = mapped == FieldDataType.DATE || mapped == FieldDataType.DATE_TIME;
        List<Query> onDoc = new ArrayList<>(3);
        onDoc.add(QueryHelper.domainNameQuery(domain.getName()));
        FieldPaths path = FieldPaths.of(definition, item.getFieldName());
        List<Object> args = kind == SearchKind.RANGE ? raw : values;
        onDoc.add(date ? dateQuery(path, kind, args) : fieldQuery(path, kind, args));
        if (item.getEventId() != null && item.getEventId() > 0) {
            onDoc.add(Query.of(q -> q.term(t -> t.field(QueryHelper.EVENT_ID).value(item.getEventId()))));
        }
        Query docQuery = Query.of(q -> q.bool(b -> b.filter(onDoc)));
        Short domainType = domain.getType();
        short type = domainType == null ? QueryHelper.TYPE_EVENT_EXT : domainType;
        boolean searched = targetDomain != null ? targetDomain.equals(domain.getName()) : type == targetType;
        if (searched) {
            return docQuery;
        }
        if (eventLevel(type) && eventLevel(targetType)) {
            return QueryHelper.queryOnBase(docQuery);
        }
        return QueryHelper.queryOnRoot(docQuery);
    }

    /**
     * Dates are kept as epoch milliseconds: values are turned into them, and a value without a
     * time (yyyy-MM-dd) stands for its whole day.
     */
    private static Query dateQuery(FieldPaths paths, SearchKind kind, List<Object> values) {
        String field = paths.exact();
        if (kind == SearchKind.EXISTS || kind == SearchKind.MISSING || blank(values)) {
            return fieldQuery(paths, kind, values);
        }
        if (kind == SearchKind.RANGE) {
            Object lower = values.size() > 0 ? dayStart(values.get(0)) : null;
            Object upper = values.size() > 1 ? dayEnd(values.get(1)) : null;
            return range(field, lower, upper, true);
        }
        List<Object> present = values.stream().filter(v -> v != null && !v.toString().isBlank()).toList();
        if (present.stream().anyMatch(v -> timestamp(v) == null)) {
            return fieldQuery(paths, kind, values);
        }
        switch (kind) {
            case EQ:
            case IN:
                return anyOf(present.stream().map(v -> range(field, dayStart(v), dayEnd(v), true)).toList());
            case NE:
            case NOT_IN:
                return not(anyOf(present.stream().map(v -> range(field, dayStart(v), dayEnd(v), true)).toList()));
            case GT:
                return range(field, dayEnd(present.get(0)), null, false);
            case GTE:
                return range(field, dayStart(present.get(0)), null, true);
            case LT:
                return range(field, null, dayStart(present.get(0)), false);
            case LTE:
                return range(field, null, dayEnd(present.get(0)), true);
            default:
                return fieldQuery(paths, kind, values);
        }
    }

    private static Long dayStart(Object value) {
        return value == null || value.toString().isBlank() ? null : timestamp(value);
    }

    /**
     * The last millisecond of the day for a date without time, else the time itself.
     */
    private static Long dayEnd(Object value) {
        Long t = dayStart(value);
        if (t == null) {
            return null;
        }
        return !(value instanceof Number) && value.toString().trim().length() <= 10 ? t + DAY - 1 : t;
    }

    private static boolean blank(List<Object> values) {
        return values.stream().allMatch(v -> v == null || v.toString().isBlank());
    }

    private static final long DAY = 24L * 3600 * 1000;

    private static Long timestamp(Object value) {
        try {
            return DataTypeUtil.castToTimestamp(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean eventLevel(short type) {
        return type == QueryHelper.TYPE_EVENT_BASE || type == QueryHelper.TYPE_EVENT_EXT;
    }

    /**
     * The query of a field of one document against values; empty values match every document
     * for kinds that need values.
     */
    public static Query fieldQuery(FieldPaths paths, SearchKind kind, List<Object> values) {
        String field = paths.exact();
        switch (kind) {
            case EXISTS:
                return Query.of(q -> q.exists(e -> e.field(paths.base())));
            case MISSING:
                return not(Query.of(q -> q.exists(e -> e.field(paths.base()))));
            default:
                break;
        }
        if (blank(values)) {
            return QueryHelper.match_all_query;
        }
        List<Object> present = values.stream().filter(v -> v != null && !v.toString().isBlank()).toList();
        switch (kind) {
            case NE:
            case NOT_IN:
                return not(terms(field, present));
            case MATCH:
                return anyOf(present.stream().map(v -> contains(paths, v.toString())).toList());
            case NOT_MATCH:
                return not(anyOf(present.stream().map(v -> contains(paths, v.toString())).toList()));
            case PREFIX:
                return anyOf(present.stream().map(v -> Query.of(q -> q.prefix(p -> p.field(field)
                        .value(v.toString()).caseInsensitive(true)))).toList());
            case GT:
                return range(field, present.get(0), null, false);
            case GTE:
                return range(field, present.get(0), null, true);
            case LT:
                return range(field, null, present.get(0), false);
            case LTE:
                return range(field, null, present.get(0), true);
            case RANGE: {
                Object from = values.size() > 0 ? values.get(0) : null;
                Object to = values.size() > 1 ? values.get(1) : null;
                return range(field, from, to, true);
            }
            default:
                return terms(field, present);
        }
    }

    private static Query terms(String field, List<Object> values) {
        List<FieldValue> fvs = values.stream().map(QueryBuilder::fieldValue).toList();
        return Query.of(q -> q.terms(t -> t.field(field).terms(tf -> tf.value(fvs))));
    }

    /**
     * The text as a phrase of the analysed field, or anywhere in the exact value (which misses
     * values too long for the keyword).
     */
    private static Query contains(FieldPaths paths, String text) {
        String pattern = "*" + text.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?") + "*";
        Query wildcard = Query.of(q -> q.wildcard(w -> w.field(paths.exact()).value(pattern).caseInsensitive(true)));
        if (paths.text() == null) {
            return wildcard;
        }
        Query phrase = Query.of(q -> q.matchPhrase(m -> m.field(paths.text()).query(text)));
        return Query.of(q -> q.bool(b -> b.should(phrase, wildcard).minimumShouldMatch("1")));
    }

    private static Query range(String field, Object from, Object to, boolean inclusive) {
        return Query.of(q -> q.range(r -> r.untyped(u -> {
            u.field(field);
            if (from != null && !from.toString().isBlank()) {
                if (inclusive) {
                    u.gte(JsonData.of(from));
                } else {
                    u.gt(JsonData.of(from));
                }
            }
            if (to != null && !to.toString().isBlank()) {
                if (inclusive) {
                    u.lte(JsonData.of(to));
                } else {
                    u.lt(JsonData.of(to));
                }
            }
            return u;
        })));
    }

    private static Query anyOf(List<Query> queries) {
        return queries.size() == 1 ? queries.get(0)
                : Query.of(q -> q.bool(b -> b.should(queries).minimumShouldMatch("1")));
    }

    private static Query not(Query query) {
        return Query.of(q -> q.bool(b -> b.mustNot(query)));
    }

    private static FieldValue fieldValue(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return FieldValue.of(((Number) value).longValue());
        }
        if (value instanceof Number n) {
            return FieldValue.of(n.doubleValue());
        }
        if (value instanceof Boolean b) {
            return FieldValue.of(b);
        }
        return FieldValue.of(value.toString());
    }
}
