// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.cache.utils;

import java.util.function.Supplier;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.station.core.tool.utils.SpringUtil;

/**
 * The program's local caches (Spring's CacheManager), by name.
 */
public final class CacheUtil {
    private CacheUtil() {
    }

    public static Cache getCache(String cacheName) {
        return SpringUtil.getBean(CacheManager.class).getCache(cacheName);
    }

    /**
     * The cached value of prefix + key, loaded by the supplier on a miss.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String cacheName, String prefix, String key, Supplier<T> loader) {
        return (T) getCache(cacheName).get(prefix + key, loader::get);
    }

    public static void evictKey(String cacheName, String prefix, String key) {
        getCache(cacheName).evict(prefix + key);
    }

    public static void clear(String cacheName) {
        getCache(cacheName).clear();
    }
}
