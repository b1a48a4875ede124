/*
 * Builds a province to city to area tree, keyed by names, from SysHospitalService.allChina3Item
 * rows and resolves name triples to administrative codes. reload builds the tree off-lock and
 * swaps it into termMap under the write lock. codesByNames reads the tree under the read lock.
 * Until reload has run, every lookup returns three nulls.
 */
package com.syrotro.station.main.cache;

import com.syrotro.station.main.common.SysHospitalService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.station.core.tool.utils.SpringUtil;

/**
 * 建设单位地理区域缓存
 */
public class ZyChina3 {

	public record C3Item(String provinceName, String provinceCode, String cityName, String cityCode, String areaName, String areaCode) {}
	/**
	 * Area nodes are leaves with null childs; province and city nodes always carry a map.
	 */
	public record Term(String adcode, Map<String, Term> childs) {}

	private static final ReadWriteLock lock = new ReentrantReadWriteLock();
	private static final Map<String, Term> termMap = new HashMap<>(256);
	private static SysHospitalService hospitalService;

	private static SysHospitalService hospitalService() {
		if (hospitalService == null) {
			hospitalService = SpringUtil.getBean(SysHospitalService.class);
		}
		return hospitalService;
	}

	/**
	 * 重新加载本地缓存
	 */
	public static void reload() {
		// Each node's code comes from the first row of its group, and differing codes in later
		// rows are ignored. groupingBy rejects a null province or city name, and toMap throws
		// IllegalStateException when two rows in one city share an area name. Either failure
		// leaves the old tree in place.
		List<C3Item> items = hospitalService().allChina3Item();

		Map<String, List<C3Item>> byProvince = items.stream().collect(Collectors.groupingBy(C3Item::provinceName));
		Map<String, Term> provs = new HashMap<>();
		byProvince.forEach((pn, pv) -> {
			Map<String, List<C3Item>> byCity = pv.stream().collect(Collectors.groupingBy(C3Item::cityName));
			Map<String, Term> citys = new HashMap<>();
			byCity.forEach((cn, cv) -> {
				Map<String, Term> areas = cv.stream().collect(Collectors.toMap(C3Item::areaName, item -> new Term(item.areaCode, null)));
				citys.put(cn, new Term(cv.get(0).cityCode, areas));
			});
			provs.put(pn, new Term(pv.get(0).provinceCode, citys));
		});

		lock.writeLock().lock();
		try {
			termMap.clear();
			termMap.putAll(provs);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * 通过名称获取行政码
	 *
	 * @param provName 省名
	 * @param cityName 市名
	 * @param areaName 县名
	 * @return 行政码
	 */
	public static String[] codesByNames(String provName, String cityName, String areaName) {
		// Fills the province, city and area slots as far as the names match. With only an area
		// name, cities are scanned in HashMap order and the first one holding that area wins, so
		// ("P", null, "Q") gives P's code, that city's code and Q's code. An unmatched city leaves
		// the area slot null even when an area name is given.
		lock.readLock().lock();
		try {
			String[] codes = {null, null, null};

			Term prov = StringUtils.isNotBlank(provName) ? termMap.get(provName) : null;
			if (prov != null) {
				codes[0] = prov.adcode;

				boolean hasCityName = StringUtils.isNotBlank(cityName);
				boolean hasAreaName = StringUtils.isNotBlank(areaName);
				if (hasCityName && hasAreaName) {
					Term city = prov.childs.get(cityName);
					if (city != null) {
						codes[1] = city.adcode;
						Term area = city.childs.get(areaName);
						if (area != null) {
							codes[2] = area.adcode;
						}
					}
				} else if (hasCityName) {
					Term city = prov.childs.get(cityName);
					if (city != null) {
						codes[1] = city.adcode;
					}
				} else if (hasAreaName) {
					for (Term city : prov.childs.values()) {
						Term area = city.childs.get(areaName);
						if (area != null) {
							codes[1] = city.adcode;
							codes[2] = area.adcode;
							break;
						}
					}
				}
			}

			return codes;
		} finally {
			lock.readLock().unlock();
		}
	}
}
