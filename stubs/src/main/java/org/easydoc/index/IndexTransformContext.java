// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the named document transforms.
 */
public final class IndexTransformContext {

    private static final List<IndexTransformProcessFactory> FACTORIES = new CopyOnWriteArrayList<>();

    private IndexTransformContext() {
    }

    public static void register(IndexTransformProcessFactory factory) {
        FACTORIES.add(factory);
    }

    /**
     * The first transform of the project and event whose target is the given one; null when none.
     */
    public static IndexTransformProcess getProcess(Integer projectId, Integer eventId, String target) {
        for (IndexTransformProcessFactory f : FACTORIES) {
            List<IndexTransformProcess> processes = f.getInstances(projectId, eventId);
            if (processes != null) {
                for (IndexTransformProcess p : processes) {
                    if (p != null && Objects.equals(target, p.target())) {
                        return p;
                    }
                }
            }
        }
        return null;
    }
}
