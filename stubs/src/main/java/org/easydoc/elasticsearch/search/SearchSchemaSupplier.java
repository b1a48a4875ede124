// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import org.easydoc.elasticsearch.search.dsl.SearchSchema;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Static access to the project's SearchSchemaFactory bean.
 */
@Component
public class SearchSchemaSupplier {

    private static volatile ObjectProvider<SearchSchemaFactory> factories;

    public SearchSchemaSupplier(ObjectProvider<SearchSchemaFactory> factories) {
        SearchSchemaSupplier.factories = factories;
    }

    public static SearchSchema get(Integer projectId) {
        return factory().getSearchSchema(projectId);
    }

    public static SearchSchema get(Integer projectId, Integer eventId) {
        return factory().getSearchSchema(projectId, eventId);
    }

    private static SearchSchemaFactory factory() {
        ObjectProvider<SearchSchemaFactory> provider = factories;
        SearchSchemaFactory factory = provider != null ? provider.getIfAvailable() : null;
        if (factory == null) {
            throw new IllegalStateException("未配置检索描述(SearchSchemaFactory)");
        }
        return factory;
    }
}
