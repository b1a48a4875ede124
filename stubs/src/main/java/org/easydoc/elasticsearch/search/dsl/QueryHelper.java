// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.List;

import org.easydoc.elasticsearch.search.RelativeQueryWrapper;
import org.easydoc.index.internal.FieldPool;

/**
 * Queries on the document layout of the index: every document carries its metadata (rootId,
 * baseId, hospitalId, eventId, domainName, domainType, docTime) at the top level and its field values under
 * "content".
 * Domain types: 1 subject (patient), 2 subject extension, 4 event base (history), 8 event
 * extension.
 * <p>
 * A relative query ({@link #relative}) is a placeholder that ElasticDocSearch completes before
 * sending: it matches the documents whose key (rootId or baseId) is
 * the key of some document matching the inner query, e.g. the patients having a diagnosis. It is a
 * bool query marked by its _name; sent as it is, it acts as its inner query.
 */
public final class QueryHelper {

    public static final String ROOT_ID = "rootId";
    public static final String BASE_ID = "baseId";
    public static final String HOSPITAL_ID = "hospitalId";
    public static final String EVENT_ID = "eventId";
    public static final String DOMAIN_NAME = "domainName";
    public static final String DOMAIN_TYPE = "domainType";
    public static final String DOC_TIME = "docTime";

    public static final short TYPE_ROOT = 1;
    public static final short TYPE_ROOT_EXT = 2;
    public static final short TYPE_EVENT_BASE = 4;
    public static final short TYPE_EVENT_EXT = 8;

    static final String RELATIVE_MARK = "@station-relative:";

    public static final Query match_all_query = Query.of(q -> q.matchAll(m -> m));

    public static final Query match_none_query = Query.of(q -> q.matchNone(m -> m));

    /**
     * The event base documents (one per event occurrence: the study subjects).
     */
    public static final Query subject_term = typeQuery(TYPE_EVENT_BASE);

    /**
     * The event extension documents.
     */
    public static final Query event_ext_term = typeQuery(TYPE_EVENT_EXT);

    private QueryHelper() {
    }

    public static String ctField(String fieldName) {
        return FieldPool.ctField(fieldName);
    }

    public static Query domainNameQuery(String domainName) {
        return Query.of(q -> q.term(t -> t.field(DOMAIN_NAME).value(domainName)));
    }

    public static Query hospitalsQuery(List<Integer> hospitalIds) {
        List<FieldValue> values = hospitalIds.stream().map(FieldValue::of).toList();
        return Query.of(q -> q.terms(t -> t.field(HOSPITAL_ID).terms(tf -> tf.value(values))));
    }

    /**
     * The documents of the domains of one type.
     */
    public static Query typeQuery(short domainType) {
        return Query.of(q -> q.term(t -> t.field(DOMAIN_TYPE).value(domainType)));
    }

    /**
     * The documents sharing their key field (rootId or baseId) with a document matching query.
     */
    public static Query relative(String key, Query query) {
        return Query.of(q -> q.bool(b -> b.queryName(RELATIVE_MARK + key).filter(query)));
    }

    /**
     * Applies a condition on any document of a patient to the patient's documents.
     */
    public static Query queryOnRoot(Query query) {
        return relative(ROOT_ID, query);
    }

    /**
     * Applies a condition on any document of an event occurrence to its documents.
     */
    public static Query queryOnBase(Query query) {
        return relative(BASE_ID, query);
    }

    /**
     * How event conditions reach documents of a domain type: subject-level documents (1, 2) have no
     * event of their own and go through their patient; event documents (4, 8) carry it.
     */
    public static RelativeQueryWrapper wrapperOnType(Short domainType) {
        if (domainType != null && (domainType == TYPE_ROOT || domainType == TYPE_ROOT_EXT)) {
            return QueryHelper::queryOnRoot;
        }
        return q -> q;
    }

    /**
     * The key field of a relative query, or null.
     */
    public static String markedRelative(BoolQuery bool) {
        String name = bool.queryName();
        return name != null && name.startsWith(RELATIVE_MARK) ? name.substring(RELATIVE_MARK.length()) : null;
    }
}
