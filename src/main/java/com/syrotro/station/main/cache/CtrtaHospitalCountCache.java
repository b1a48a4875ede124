/*
 * Keeps an in-memory copy of member, trauma and senior counts per region, loaded from
 * SysHospitalMemberCountService and keyed by each row's region key. init loads every row and swaps
 * it into countHolder under the write lock. refresh, called through the LocalCacheHolder contract,
 * just reruns init. Every public lookup builds a region key from its arguments and reads under the
 * read lock, returning zeros for regions not loaded.
 */
package com.syrotro.station.main.cache;

import com.syrotro.station.main.common.SysHospitalMemberCountService;
import com.syrotro.station.main.common.model.SysHospitalMemberCount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.station.core.tool.redis.LocalCacheHolder;
import org.station.core.tool.utils.SpringUtil;

@Slf4j
@Component
public class CtrtaHospitalCountCache implements LocalCacheHolder {

	/**
	 * Looks the service up from the Spring context on first use and reuses it afterwards, so the
	 * static methods work without injection.
	 */
	private static SysHospitalMemberCountService memberCountService() {
		if (memberCountService == null) {
			memberCountService = SpringUtil.getBean(SysHospitalMemberCountService.class);
		}
		return memberCountService;
	}

	public static final String CACHE_NAME = "MEMBER_COUNT_CACHE";

	@Override
	public String cacheName() {
		return CACHE_NAME;
	}

	@Override
	public void refresh(String key, Object value, long timestamp) {
		init();
	}

	/**
	 * Reads all rows before taking the lock, so readers are blocked only for the swap and not for
	 * the query. A later row with the same region key overwrites an earlier one in terms.
	 */
	public static void init() {
		long start = System.currentTimeMillis();
		List<SysHospitalMemberCount> memberCounts = memberCountService().selectList(new SysHospitalMemberCount());
		Map<String, MemberCount> terms = new HashMap<>(memberCounts.size());
		for (SysHospitalMemberCount item : memberCounts) {
			terms.put(item.getRegionKey(), new MemberCount(item.getMemberCount(), item.getTraumaCount(), item.getSeniorCount()));
		}
		log.warn("本地缓存成员区域统计项={}", terms.size());

		// Clear and putAll run under one write lock, so a reader never sees the map empty or half
		// filled.
		lock.writeLock().lock();
		try {
			countHolder.clear();
			countHolder.putAll(terms);
		} finally {
			lock.writeLock().unlock();
		}
		log.warn("刷新建设单位统计本地缓存耗时={}ms", System.currentTimeMillis() - start);
	}

	/**
	 * A blank province sends getCount to the fixed key 中国, so this is that row's count if loaded,
	 * else 0.
	 */
	public static Integer allCount() {
		return getCount("").count;
	}

	public static Integer allTCount() {
		return getCount("").traumaCount;
	}

	public static Integer allSCount() {
		return getCount("").seniorTraumaCount;
	}

	public static Integer provCount(String prov) {
		return getCount(prov).count;
	}

	public static Integer provTCount(String prov) {
		return getCount(prov).traumaCount;
	}

	public static Integer provSCount(String prov) {
		return getCount(prov).seniorTraumaCount;
	}

	public static Integer cityCount(String prov, String city) {
		return getCount(prov, city).count;
	}

	public static Integer cityTCount(String prov, String city) {
		return getCount(prov, city).traumaCount;
	}

	public static Integer citySCount(String prov, String city) {
		return getCount(prov, city).seniorTraumaCount;
	}

	public static Integer areaCount(String prov, String city, String area) {
		return getCount(prov, city, area).count;
	}

	public static Integer areaTCount(String prov, String city, String area) {
		return getCount(prov, city, area).traumaCount;
	}

	public static Integer areaSCount(String prov, String city, String area) {
		return getCount(prov, city, area).seniorTraumaCount;
	}

	private static MemberCount getCount(String prov) {
		return getCount(prov, null, null);
	}

	private static MemberCount getCount(String prov, String city) {
		return getCount(prov, city, null);
	}

	/**
	 * Joins the non-blank parts in order with no separator and stops at the first blank one. For
	 * example ("A", "B", null) gives "AB", and ("A", null, "C") gives "A" because the area is
	 * dropped once the city is blank.
	 */
	private static MemberCount getCount(String prov, String city, String area) {
		String region;
		if (StringUtils.isNotBlank(prov)) {
			region = prov;
			if (StringUtils.isNotBlank(city)) {
				region += city;
				if (StringUtils.isNotBlank(area)) {
					region += area;
				}
			}
		} else {
			region = "中国";
		}
		lock.readLock().lock();
		try {
			MemberCount mc = countHolder.get(region);
			return Objects.nonNull(mc) ? mc : empty;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Shared zero record, so an unknown region yields 0 counts rather than a null record.
	 */
	private static final MemberCount empty = new MemberCount(0, 0, 0);
	private record MemberCount(Integer count, Integer traumaCount, Integer seniorTraumaCount) {}

	private static final ReadWriteLock lock = new ReentrantReadWriteLock();
	// 区域作为KEY
	private static final Map<String, MemberCount> countHolder = new ConcurrentHashMap<>(3000);
	/**
	 * Filled on first use by memberCountService().
	 */
	private static SysHospitalMemberCountService memberCountService;
}
