// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the progress of a run over a project's documents in this program's memory.
 */
public class LocalScrollDocAction implements ScrollDocAction {

    private static final Map<Integer, Integer> PROGRESS = new ConcurrentHashMap<>();

    private final Integer projectId;

    public LocalScrollDocAction(Integer projectId) {
        this.projectId = projectId;
    }

    @Override
    public void start() {
        PROGRESS.put(projectId, 0);
    }

    @Override
    public void resetCursor(int done, long total) {
        PROGRESS.computeIfPresent(projectId, (k, v) -> v == CANCELED ? v : done);
    }

    @Override
    public boolean canceled() {
        Integer value = PROGRESS.get(projectId);
        return value != null && value == CANCELED;
    }

    @Override
    public void cancel() {
        PROGRESS.put(projectId, CANCELED);
    }

    @Override
    public void close() {
        PROGRESS.remove(projectId);
    }
}
