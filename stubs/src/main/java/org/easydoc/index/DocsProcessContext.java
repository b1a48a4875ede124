// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the source transforms and validations applied to document sources on import and
 * edit.
 */
public final class DocsProcessContext {

    private static final List<DocsValidateProcessFactory> VALIDATES = new CopyOnWriteArrayList<>();

    private static final List<DocsTransformProcessFactory> TRANSFORMS = new CopyOnWriteArrayList<>();

    private DocsProcessContext() {
    }

    public static void register(DocsValidateProcessFactory factory) {
        VALIDATES.add(factory);
    }

    public static void register(DocsTransformProcessFactory factory) {
        TRANSFORMS.add(factory);
    }

    public static List<DocsValidateProcess> validates(Integer projectId, Integer eventId, Integer hospitalId) {
        List<DocsValidateProcess> list = new ArrayList<>();
        for (DocsValidateProcessFactory f : VALIDATES) {
            DocsValidateProcess p = f.getInstance(projectId, eventId, hospitalId);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    public static List<DocsTransformProcess> transforms(Integer projectId, Integer eventId, Integer hospitalId) {
        List<DocsTransformProcess> list = new ArrayList<>();
        for (DocsTransformProcessFactory f : TRANSFORMS) {
            DocsTransformProcess p = f.getInstance(projectId, eventId, hospitalId);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }
}
