// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.redis;

/**
 * A bean holding a local cache that reloads when RedisStreamUtil announces an update of its
 * cache name (on every running instance).
 */
public interface LocalCacheHolder {
    String cacheName();

    void refresh(String key, Object value, long timestamp);

    default void evict(String key) {
    }
}
