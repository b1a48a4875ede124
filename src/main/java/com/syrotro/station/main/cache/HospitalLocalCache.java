/*
 * Holds an in-memory snapshot of hospitals from SysHospitalService as HospitalCore records keyed
 * by id, plus id sets for test hospitals, two product flags and feature codes. init rebuilds all
 * of it under a write lock, and refresh from the LocalCacheHolder contract just calls init.
 * Readers take the read lock to look up one hospital or to count, list ids, list records or list
 * distinct regions. Those query methods share the filtering in filterWith. An id lookup that
 * misses the cache falls through to the service and stores the result.
 */
package com.syrotro.station.main.cache;

import com.syrotro.station.main.common.SysHospitalService;
import com.syrotro.station.main.common.model.HospitalFeature;
import com.syrotro.station.main.common.model.SysHospital;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;
import org.station.core.tool.redis.LocalCacheHolder;
import org.station.core.tool.utils.SpringUtil;

@Slf4j
@Component
public class HospitalLocalCache implements LocalCacheHolder {

	/**
	 * Immutable projection of the hospital fields that the queries filter on; filterWith and
	 * regions read its components directly.
	 */
	public record HospitalCore(Integer id, String name, String prov, String provName, String city, String cityName,
							   String area, String areaName, String lng, String lat, Integer stype, Boolean isTest) {
		static HospitalCore from(SysHospital h) {
			return new HospitalCore(h.getId(), h.getTitle(), h.getProvCode(), h.getProvName(), h.getCityCode(),
					h.getCityName(), h.getAreaCode(), h.getAreaName(), h.getLng(), h.getLat(), h.getStype(), h.getIsTest());
		}
	}

	public static final String CACHE_NAME = "HOSPITAL_LOCAL_CACHE";

	@Override
	public String cacheName() {
		return CACHE_NAME;
	}

	@Override
	public void refresh(String key, Object value, long timestamp) {
		init();
	}

	private static SysHospitalService hospitalService() {
		if (hospitalService == null) {
			hospitalService = SpringUtil.getBean(SysHospitalService.class);
		}
		return hospitalService;
	}

	/**
	 * Queries the hospital list and the feature map before locking, so the lock is held only while
	 * the id sets are built and the maps are swapped.
	 */
	public static void init() {
		long start = System.currentTimeMillis();
		SysHospitalService hs = hospitalService();
		List<SysHospital> hospitalList = hs.selectList(new SysHospital());
		Map<Integer, Set<Integer>> hospitalFeatures = hs.getAllHospitalFeatures();

		Map<Integer, HospitalCore> terms = new HashMap<>(hospitalList.size() * 3);
		for (SysHospital h : hospitalList) {
			terms.put(h.getId(), HospitalCore.from(h));
		}

		lock.writeLock().lock();
		try {
			// Each flag filter unboxes a Boolean, so a hospital with a null flag throws here. init
			// then ends after the finally releases the lock, and hospitalHolder and features are
			// not replaced.
			testHospitals = hospitalList.stream()
					.filter(SysHospital::getIsTest)
					.map(SysHospital::getId)
					.collect(Collectors.toUnmodifiableSet());
			log.warn("测试医院ID集合={}", testHospitals);

			secHospitals = hospitalList.stream()
					.filter(SysHospital::getProductSecEnabled)
					.map(SysHospital::getId)
					.collect(Collectors.toUnmodifiableSet());
			log.warn("开通产品2的医院ID集合={}", secHospitals);

			ngHospitals = hospitalList.stream()
					.filter(SysHospital::getProductNgEnabled)
					.map(SysHospital::getId)
					.collect(Collectors.toUnmodifiableSet());
			log.warn("开通紫云智救2.0的医院ID集合={}", ngHospitals);

			log.warn("医院特征标记集合={}", hospitalFeatures);

			// The holder and features are cleared and refilled under the write lock, so get and
			// the query methods never observe a partial map. Entries that get added on misses
			// since the last init are dropped here.
			hospitalHolder.clear();
			hospitalHolder.putAll(terms);
			log.warn("本地缓存医院数量={}", hospitalHolder.size());

			features.clear();
			features.putAll(hospitalFeatures);
		} finally {
			lock.writeLock().unlock();
		}

		log.warn("刷新医院本地缓存耗时={}ms", System.currentTimeMillis() - start);
	}

	/**
	 * Returns the set captured by the last init: empty before the first init and unmodifiable
	 * afterwards.
	 */
	public static Set<Integer> testHospitals() {
		return testHospitals;
	}

	public static Set<Integer> p2Hospitals() {
		return secHospitals;
	}

	public static Set<Integer> ngHospitals() {
		return ngHospitals;
	}

	/**
	 * Looks up by the feature's code. A code with no hospitals gives an empty immutable set rather
	 * than null.
	 */
	public static Set<Integer> hospitalIdsByFeature(HospitalFeature feature) {
		return features.getOrDefault(feature.code, Set.of());
	}

	/**
	 * On a miss the loader asks the service for that single hospital. If there is none, the loader
	 * returns null, so ConcurrentHashMap stores nothing and the caller gets the placeholder. The
	 * read lock lets many gets load in parallel but keeps them from running while init swaps the
	 * map.
	 */
	public static HospitalCore get(Integer hospitalId) {
		lock.readLock().lock();
		try {
			HospitalCore hc = hospitalHolder.computeIfAbsent(hospitalId, k -> {
				SysHospital h = hospitalService().get(k);
				return Objects.nonNull(h) ? HospitalCore.from(h) : null;
			});
			return Objects.nonNull(hc) ? hc : empty;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * The action runs while the read lock is held, so it must not call init.
	 * ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so that thread would
	 * block forever.
	 */
	public static void filterThen(Predicate<HospitalCore> filter, Consumer<HospitalCore> action) {
		lock.readLock().lock();
		try {
			for (HospitalCore value : hospitalHolder.values()) {
				if (filter.test(value)) {
					action.accept(value);
				}
			}
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Applies only the most specific non-empty filter, in the order ids, areas, cities, provinces,
	 * and ignores the rest. For example, ids {5} with provinces {"X"} keeps just hospital 5
	 * whatever its province. Single-element sets compare with equals instead of contains. The null
	 * checks keep null codes away from sets such as Set.of, which throw on contains(null). With
	 * all four sets empty or null, the stream passes through unfiltered.
	 */
	private static Stream<HospitalCore> filterWith(Stream<HospitalCore> stream, Set<String> provCodes, Set<String> cityCodes, Set<String> areaCodes, Set<Integer> hospitalIds) {
		if (CollectionUtils.isNotEmpty(hospitalIds)) {
			if (hospitalIds.size() == 1) {
				Integer hid = (Integer) hospitalIds.toArray()[0];
				stream = stream.filter(h -> hid.equals(h.id));
			} else {
				stream = stream.filter(h -> hospitalIds.contains(h.id));
			}
		} else if (CollectionUtils.isNotEmpty(areaCodes)) {
			stream = stream.filter(h -> Objects.nonNull(h.area));
			if (areaCodes.size() == 1) {
				String code = (String) areaCodes.toArray()[0];
				stream = stream.filter(h -> code.equals(h.area));
			} else {
				stream = stream.filter(h -> areaCodes.contains(h.area));
			}
		} else if (CollectionUtils.isNotEmpty(cityCodes)) {
			stream = stream.filter(h -> Objects.nonNull(h.city));
			if (cityCodes.size() == 1) {
				String code = (String) cityCodes.toArray()[0];
				stream = stream.filter(h -> code.equals(h.city));
			} else {
				stream = stream.filter(h -> cityCodes.contains(h.city));
			}
		} else if (CollectionUtils.isNotEmpty(provCodes)) {
			stream = stream.filter(h -> Objects.nonNull(h.prov));
			if (provCodes.size() == 1) {
				String code = (String) provCodes.toArray()[0];
				stream = stream.filter(h -> code.equals(h.prov));
			} else {
				stream = stream.filter(h -> provCodes.contains(h.prov));
			}
		}
		return stream;
	}

	public static int count(Set<String> provCodes, Set<String> cityCodes, Set<String> areaCodes, Set<Integer> hospitalIds,
							boolean ignoreTest) {
		lock.readLock().lock();
		try {
			Stream<HospitalCore> stream = hospitalHolder.values().stream();
			if (ignoreTest) {
				stream = stream.filter(h -> !h.isTest);
			}
			stream = filterWith(stream, provCodes, cityCodes, areaCodes, hospitalIds);
			return (int) stream.count();
		} finally {
			lock.readLock().unlock();
		}
	}

	public static List<Integer> hospitalIds(Set<String> provCodes, Set<String> cityCodes, Set<String> areaCodes,
											Set<Integer> hospitalIds, boolean ignoreTest) {
		lock.readLock().lock();
		try {
			Stream<HospitalCore> stream = hospitalHolder.values().stream();
			if (ignoreTest) {
				stream = stream.filter(h -> !h.isTest);
			}
			stream = filterWith(stream, provCodes, cityCodes, areaCodes, hospitalIds);
			return stream.map(HospitalCore::id).toList();
		} finally {
			lock.readLock().unlock();
		}
	}

	public static List<HospitalCore> hospitals(Set<String> provCodes, Set<String> cityCodes, Set<String> areaCodes,
											   Set<Integer> hospitalIds, boolean ignoreTest) {
		lock.readLock().lock();
		try {
			Stream<HospitalCore> stream = hospitalHolder.values().stream();
			if (ignoreTest) {
				stream = stream.filter(h -> !h.isTest);
			}
			stream = filterWith(stream, provCodes, cityCodes, areaCodes, hospitalIds);
			return stream.toList();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * regionInterval picks the field to collect: hospital name, area, city or province code, each
	 * deduplicated. Any other value gives an empty list, and a null value throws from the switch.
	 * Order follows ConcurrentHashMap value iteration, which is not fixed.
	 */
	public static List<String> regions(Set<String> provCodes, Set<String> cityCodes, Set<String> areaCodes,
									   Set<Integer> hospitalIds, boolean ignoreTest, String regionInterval) {
		lock.readLock().lock();
		try {
			Stream<HospitalCore> stream = hospitalHolder.values().stream();
			if (ignoreTest) {
				stream = stream.filter(h -> !h.isTest);
			}
			stream = filterWith(stream, provCodes, cityCodes, areaCodes, hospitalIds);

			return switch (regionInterval) {
				case "hosp" -> stream.map(h -> h.name).distinct().toList();
				case "area" -> stream.map(h -> h.area).distinct().toList();
				case "city" -> stream.map(h -> h.city).distinct().toList();
				case "prov" -> stream.map(h -> h.prov).distinct().toList();
				default -> List.of();
			};
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Counts every cached record, with test hospitals and entries added on get misses included and
	 * no filtering.
	 */
	public static int count() {
		lock.readLock().lock();
		try {
			return hospitalHolder.size();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * An unknown id yields the placeholder name 未知 through get.
	 */
	public static String getName(Integer hospitalId) {
		return get(hospitalId).name;
	}

	/**
	 * Reloads one hospital only if it is already cached. If the service returns null, the entry is
	 * removed and null is returned. An uncached id returns null without a service call.
	 */
	@Deprecated
	public static HospitalCore refresh(Integer hospitalId) {
		return hospitalHolder.computeIfPresent(hospitalId, (k, o) -> {
			SysHospital h = hospitalService().get(k);
			return Objects.nonNull(h) ? HospitalCore.from(h) : null;
		});
	}

	private static final ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Shared placeholder returned for ids that are neither cached nor found by the service.
	 */
	private static final HospitalCore empty = new HospitalCore(0, "未知", "--", "--", "--", "--", "--",
			"--", "0.000000", "0.000000", 2, true);
	private static final Map<Integer, HospitalCore> hospitalHolder = new ConcurrentHashMap<>(4000);
	private static SysHospitalService hospitalService;
	// 测试医院ID
	private static Set<Integer> testHospitals = Set.of();
	// 开通产品2的医院ID
	private static Set<Integer> secHospitals = Set.of();
	// 开通紫云智救2.0的医院ID
	private static Set<Integer> ngHospitals = Set.of();
	// 院别特征
	private static final Map<Integer, Set<Integer>> features = new ConcurrentHashMap<>(32);
}
