/*
 * Holds a shared string key that names the hospital local cache.
 */
package com.syrotro.station.main.cache;

public interface Constant {

	// 医院本地缓存
	String HOSPITAL_CACHE = "HOSPITAL_CACHE";
}
