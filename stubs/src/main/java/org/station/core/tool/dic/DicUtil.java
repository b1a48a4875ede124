// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.dic;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.station.core.cache.utils.CacheUtil;
import org.station.core.tool.utils.SpringUtil;

/**
 * Dictionaries kept in the local cache "station:biz", loaded through their supplier or through
 * the program's IDicService.
 */
public final class DicUtil {
    private static final String CACHE_NAME = "station:biz";
    private static final String PREFIX = "DIC:";

    private DicUtil() {
    }

    /**
     * The items of a dictionary, loaded with the loader on a miss.
     */
    public static List<TreeDicItem> getTrees(String code, Function<String, List<TreeDicItem>> loader) {
        return CacheUtil.get(CACHE_NAME, PREFIX, code, () -> loader.apply(code));
    }

    /**
     * The items of a dictionary, loaded through IDicService on a miss.
     */
    public static List<TreeDicItem> getTrees(String code) {
        return getTrees(code, c -> SpringUtil.getBean(IDicService.class).findAllByCode(c));
    }

    /** Loads a key-value dictionary into the cache. */
    public static void initDicKV(String code, IDicSupplier supplier) {
        getTrees(code, supplier::findAllByCode);
    }

    /** Loads a dictionary searched by prefix into the cache. */
    public static void initDicFST(String code, IDicSupplier supplier) {
        getTrees(code, supplier::findAllByCode);
    }

    /** Drops the cached items of a dictionary; the next read loads them again. */
    public static void refreshCache(String code) {
        CacheUtil.evictKey(CACHE_NAME, PREFIX, code);
    }

    /**
     * The items of a scale dictionary, flattened: each option with the code of its question.
     */
    public static List<ScaleItem> getScales(String code) {
        List<ScaleItem> scales = new ArrayList<>();
        flatten(getTrees(code), null, scales);
        return scales;
    }

    private static void flatten(List<TreeDicItem> items, String parentCode, List<ScaleItem> scales) {
        if (items == null) {
            return;
        }
        for (TreeDicItem item : items) {
            scales.add(new ScaleItem(item.code(), item.label(), item.value(), parentCode));
            flatten(item.children(), item.code(), scales);
        }
    }
}
