/*
 * On each HospitalRefreshedEvent, clears the in-process HOSPITAL_CACHE through CacheUtil. It then
 * publishes an update on the HOSPITAL_LOCAL_CACHE Redis stream with key ALL, so subscribers beyond
 * this process learn of the refresh.
 */
package com.syrotro.station.main.common.event;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.station.core.cache.utils.CacheUtil;
import org.station.core.tool.redis.RedisStreamUtil;

/**
 * 监听院区刷新事件，来清除本地缓存
 */
@Component
@RequiredArgsConstructor
public class HospitalRefreshListener {

  @EventListener(HospitalRefreshedEvent.class)
  public void doRefreshHospitalInfo(HospitalRefreshedEvent event) {
    // 本地缓存
    CacheUtil.clear("HOSPITAL_CACHE");
    // 刷新本地缓存
    RedisStreamUtil.publishUpdateEvent("HOSPITAL_LOCAL_CACHE", "ALL", 1);
  }
}
