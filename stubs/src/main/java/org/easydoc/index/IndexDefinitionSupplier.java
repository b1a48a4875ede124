// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import org.easydoc.index.internal.IndexDefinition;
import org.springframework.stereotype.Component;

/**
 * Static access to the program's IndexDefinitionFactory, for code that is not a bean.
 */
@Component
public class IndexDefinitionSupplier {

    private static volatile IndexDefinitionFactory factory;

    public IndexDefinitionSupplier(IndexDefinitionFactory definitionFactory) {
        factory = definitionFactory;
    }

    public static IndexDefinition get(Integer projectId) {
        return factory().getByProject(projectId);
    }

    public static IndexDefinition get(Integer projectId, Integer eventId) {
        return factory().getByProjectAndEvent(projectId, eventId);
    }

    private static IndexDefinitionFactory factory() {
        if (factory == null) {
            throw new IllegalStateException("IndexDefinitionFactory尚未初始化");
        }
        return factory;
    }
}
