/*
 * Runs once after startup and clears the "METADATA:FIELDEXT" cache region; any exception is logged
 * rather than rethrown, so a failure here does not abort application startup.
 */
package com.syrotro.station.research;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.station.core.cache.utils.CacheUtil;

@Slf4j
@Component
public class ClearResearchCachesAfterRun implements ApplicationRunner {

    @Override
    public void run(ApplicationArguments args) throws Exception {
        try {
            // 清理字段扩展属性缓存
            CacheUtil.clear("METADATA:FIELDEXT");
            log.info("清理字段扩展属性缓存!");
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }
}
