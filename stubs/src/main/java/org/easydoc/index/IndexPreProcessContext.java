// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the pre-processes run on document sources on import.
 */
public final class IndexPreProcessContext {

    private static final List<IndexPreProcessFactory> FACTORIES = new CopyOnWriteArrayList<>();

    private IndexPreProcessContext() {
    }

    public static void register(IndexPreProcessFactory factory) {
        FACTORIES.add(factory);
    }

    public static List<IndexPreProcess> processes(Integer projectId) {
        List<IndexPreProcess> list = new ArrayList<>();
        for (IndexPreProcessFactory f : FACTORIES) {
            IndexPreProcess p = f.getInstance(projectId);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }
}
