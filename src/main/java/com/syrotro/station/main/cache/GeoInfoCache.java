/*
 * Lazily loads a map from administrative code to name and coordinates through
 * SysHospitalService.allGeos on the first get. refresh swaps in a freshly loaded map. Unknown
 * codes resolve to a placeholder record.
 */
package com.syrotro.station.main.cache;

import com.syrotro.station.main.common.SysHospitalService;

import java.util.Map;

import org.station.core.tool.utils.SpringUtil;

public class GeoInfoCache {

	private static final Object lock = new Object();
	public record GeoInfo(String adcode, String name, String lng, String lat) {}
	private static final GeoInfo empty = new GeoInfo("", "未知", "0.000000", "0.000000");
	// 行政码为KEY
	private static volatile Map<String, GeoInfo> geoCache;

	private static SysHospitalService hospitalService() {
		if (hospitalService == null) {
			hospitalService = SpringUtil.getBean(SysHospitalService.class);
		}
		return hospitalService;
	}

	/**
	 * Double-checked loading: the volatile field lets later calls skip the lock once the map is
	 * published. The inner check stops two racing first callers from both loading it.
	 */
	public static GeoInfo get(String adcode) {
		if (geoCache == null) {
			synchronized (lock) {
				if (geoCache == null) {
					geoCache = hospitalService().allGeos();
				} else {
					return geoCache.getOrDefault(adcode, empty);
				}
			}
		}
		return geoCache.getOrDefault(adcode, empty);
	}

	/**
	 * Reloads the map at once and replaces the old one in a single step.
	 */
	public static void refresh() {
		synchronized (lock) {
			geoCache = hospitalService().allGeos();
		}
	}

	private static SysHospitalService hospitalService;
}
