// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.easydoc.index.internal.IndexDefinition;

/**
 * Registry of the post-processes run after documents were stored.
 */
public final class IndexPostProcessContext {

    private static final List<IndexEventPostProcessFactory> EVENT_FACTORIES = new CopyOnWriteArrayList<>();

    private static final List<IndexSubjectPostProcessFactory> SUBJECT_FACTORIES = new CopyOnWriteArrayList<>();

    private IndexPostProcessContext() {
    }

    public static void register(IndexEventPostProcessFactory factory) {
        EVENT_FACTORIES.add(factory);
    }

    public static void register(IndexSubjectPostProcessFactory factory) {
        SUBJECT_FACTORIES.add(factory);
    }

    /**
     * The event post-processes of the definition's project for an event and hospital; null when
     * there are none.
     */
    public static EventPostProcessWrapper eventWrapper(IndexDefinition definition, Integer eventId, Integer hospitalId) {
        List<IndexEventPostProcess> list = new ArrayList<>();
        for (IndexEventPostProcessFactory f : EVENT_FACTORIES) {
            IndexEventPostProcess p = f.getInstance(definition.getProjectId(), eventId, hospitalId);
            if (p != null) {
                list.add(p);
            }
        }
        return list.isEmpty() ? null : new EventPostProcessWrapper(list);
    }

    /**
     * The subject post-processes of a project.
     */
    public static List<IndexSubjectPostProcess> subjectProcesses(Integer projectId) {
        List<IndexSubjectPostProcess> list = new ArrayList<>();
        for (IndexSubjectPostProcessFactory f : SUBJECT_FACTORIES) {
            IndexSubjectPostProcess p = f.getInstance(projectId);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Whether a post-process watches one of the written domains (any written domain when it
     * watches none).
     */
    public static boolean triggered(IndexPostProcess process, Collection<String> writtenDomains) {
        Set<String> watchs = process.watchs();
        if (watchs == null || watchs.isEmpty()) {
            return true;
        }
        for (String dn : writtenDomains) {
            if (watchs.contains(dn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The event post-processes found for one event and hospital.
     */
    public static class EventPostProcessWrapper {

        private final List<IndexEventPostProcess> processes;

        public EventPostProcessWrapper(List<IndexEventPostProcess> processes) {
            this.processes = List.copyOf(processes);
        }

        public List<IndexEventPostProcess> processes() {
            return processes;
        }
    }
}
