/*
 * Interface fields are implicitly public static final; this holds one cache key.
 */
package com.syrotro.station.elink.model;

public interface ElinkConst {
    /**
     * 缓存的项目编号
     */
    String PROJECT_INDEX_CACHE = "PROJECT:INDEX";
}
