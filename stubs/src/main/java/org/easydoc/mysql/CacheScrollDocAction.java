// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql;

import org.springframework.cache.Cache;

/**
 * Keeps the progress of a run in a Spring cache under a key, so other instances (and other
 * program instances sharing the cache) can read or cancel it.
 */
public class CacheScrollDocAction implements ScrollDocAction {

    private final Cache cache;

    private final String key;

    public CacheScrollDocAction(Cache cache, String key) {
        this.cache = cache;
        this.key = key;
    }

    @Override
    public void start() {
        cache.put(key, 0);
    }

    @Override
    public void resetCursor(int done, long total) {
        if (!canceled()) {
            cache.put(key, done);
        }
    }

    @Override
    public boolean canceled() {
        Integer value = cache.get(key, Integer.class);
        return value != null && value == CANCELED;
    }

    /**
     * Marks the run in progress as cancelled; without one there is nothing to cancel (a mark left
     * behind would read as a run forever).
     */
    @Override
    public void cancel() {
        if (cache.get(key) != null) {
            cache.put(key, CANCELED);
        }
    }

    @Override
    public void close() {
        cache.evict(key);
    }
}
