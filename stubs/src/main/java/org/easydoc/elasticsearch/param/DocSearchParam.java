// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.param;

import co.elastic.clients.elasticsearch._types.FieldSort;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.mapping.FieldType;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.search.RelativeQueryWrapper;
import org.easydoc.elasticsearch.search.ResultColumn;
import org.easydoc.elasticsearch.search.ResultSearch;
import org.easydoc.elasticsearch.search.dsl.DocPredicate;
import org.easydoc.elasticsearch.search.dsl.FieldPaths;
import org.easydoc.elasticsearch.search.dsl.FieldSearch;
import org.easydoc.elasticsearch.search.dsl.Highlight;
import org.easydoc.elasticsearch.search.dsl.QueryBuilder;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;
import org.easydoc.elasticsearch.search.dsl.SearchItem;
import org.easydoc.elasticsearch.search.dsl.SearchQuery;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;

/**
 * A page of documents of one level (patients, events, event extensions) meeting the common
 * conditions (base), the search conditions (searchQuery, and the search boxes in searches) and
 * the ids given. orders sorts by fields ("docTime", "rootId", ... or a content field name) to
 * "asc"/"desc". columns are the table's columns; includeQueryField adds the searched fields to
 * them.
 */
@Getter
@Setter
public abstract class DocSearchParam extends BasePermissionParam implements ResultSearch<JoinDoc> {

    private Integer pageIndex = 1;

    private Integer pageSize = 20;

    private SearchQuery searchQuery;

    private List<FieldSearch> searches;

    private List<ResultColumn> columns;

    private Boolean includeQueryField;

    private Boolean ignoreColumns;

    private String postView;

    private Map<String, String> orders;

    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient IndexDefinition definition;

    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient List<Highlight> highlights = new ArrayList<>();

    /**
     * The domain type of the documents searched.
     */
    protected abstract short targetType();

    /**
     * The one domain searched, or null for every domain of the type.
     */
    protected String targetDomain() {
        return null;
    }

    /**
     * Limits to the ids the request gives.
     */
    protected void idQueries(Consumer<Query> consumer) {
    }

    /**
     * More conditions of a subclass; wrapper carries event conditions to the searched level.
     */
    protected void customQueries(RelativeQueryWrapper wrapper, Consumer<Query> consumer) {
    }

    /**
     * The order when none is asked for.
     */
    protected List<SortOptions> defaultSorts() {
        return List.of();
    }

    @Override
    public Integer getPageIndex() {
        return pageIndex == null || pageIndex < 1 ? 1 : pageIndex;
    }

    @Override
    public Integer getPageSize() {
        return pageSize == null || pageSize < 0 ? 20 : pageSize;
    }

    @Override
    public Boolean trackTotal() {
        return true;
    }

    @Override
    public void prepareSearch(IndexDefinition definition) {
        this.definition = definition;
    }

    @Override
    public Query query() {
        List<Highlight> found = new ArrayList<>();
        List<Query> filters = new ArrayList<>();
        short type = targetType();
        String domain = targetDomain();
        filters.add(domain != null ? QueryHelper.domainNameQuery(domain) : QueryHelper.typeQuery(type));
        RelativeQueryWrapper wrapper = QueryHelper.wrapperOnType(type);
        filters.add(getBase().query(wrapper));
        idQueries(filters::add);
        if (definition != null) {
            QueryBuilder builder = new QueryBuilder(definition, type, domain, found);
            for (SearchQuery group : groups()) {
                Query q = builder.build(group);
                if (q != null) {
                    filters.add(q);
                }
            }
        }
        customQueries(wrapper, filters::add);
        this.highlights = found;
        return Query.of(q -> q.bool(b -> b.filter(filters)));
    }

    @Override
    public List<SortOptions> sorts() {
        if (orders == null || orders.isEmpty()) {
            return defaultSorts();
        }
        List<SortOptions> sorts = new ArrayList<>(orders.size());
        orders.forEach((field, order) -> sorts.add(sort(field, "desc".equalsIgnoreCase(order) ? SortOrder.Desc : SortOrder.Asc)));
        return sorts;
    }

    /**
     * Words of the search conditions, known once query() was built.
     */
    public List<Highlight> highlights() {
        return highlights == null ? List.of() : highlights;
    }

    /**
     * The search conditions, to test loaded documents with.
     */
    public DocPredicate docPredicate() {
        return new DocPredicate(items());
    }

    public boolean includeQueryFieldToColumns() {
        return Boolean.TRUE.equals(includeQueryField);
    }

    /**
     * The columns with a column added for each searched field they lack.
     */
    public List<ResultColumn> rebuildColumns(List<ResultColumn> columns) {
        List<ResultColumn> rebuilt = new ArrayList<>(columns == null ? List.of() : columns);
        if (definition == null) {
            return rebuilt;
        }
        for (SearchItem item : items()) {
            boolean present = rebuilt.stream().anyMatch(c -> Objects.equals(c.getDomainName(), item.getDomainName())
                    && Objects.equals(c.getFieldName(), item.getFieldName()));
            if (!present && item.getFieldName() != null && !item.getFieldName().isBlank()) {
                rebuilt.addAll(ResultColumn.buildWith(definition, item.getDomainName(), item.getFieldName()));
            }
        }
        return rebuilt;
    }

    private List<SearchQuery> groups() {
        List<SearchQuery> groups = new ArrayList<>();
        if (searchQuery != null) {
            groups.add(searchQuery);
        }
        if (searches != null) {
            searches.stream().filter(Objects::nonNull).map(FieldSearch::asQuery).filter(Objects::nonNull).forEach(groups::add);
        }
        return groups;
    }

    private List<SearchItem> items() {
        return groups().stream().flatMap(g -> g.allItems().stream()).toList();
    }

    protected static Query idsQuery(String field, List<String> ids) {
        List<FieldValue> values = ids.stream().filter(Objects::nonNull).map(FieldValue::of).toList();
        return Query.of(q -> q.terms(t -> t.field(field).terms(tf -> tf.value(values))));
    }

    /**
     * Sorts by a metadata name or a content field name (by its exact value).
     */
    protected SortOptions sort(String field, SortOrder order) {
        String path = FieldPaths.of(definition, field).exact();
        return SortOptions.of(s -> s.field(FieldSort.of(f -> f.field(path).order(order).unmappedType(FieldType.Keyword))));
    }
}
