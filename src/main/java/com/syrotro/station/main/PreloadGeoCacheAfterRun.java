/*
 * Once the Spring Boot application has started, fills the geographic, hospital, region-code and
 * member-unit count caches. The bean exists when station.main.runner is "active" or absent. Any
 * other value removes it and skips the preload.
 */
package com.syrotro.station.main;

import com.syrotro.station.main.cache.CtrtaHospitalCountCache;
import com.syrotro.station.main.cache.GeoInfoCache;
import com.syrotro.station.main.cache.HospitalLocalCache;
import com.syrotro.station.main.cache.ZyChina3;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 启动后执行
 */
@Slf4j
@Component
@ConditionalOnProperty(prefix = "station.main",name = "runner",havingValue = "active",matchIfMissing = true)
public class PreloadGeoCacheAfterRun implements ApplicationRunner {

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // One try block covers all four loads, so an exception in one skips every load after it.
        // The exception is only logged, and startup carries on.
        try {
            GeoInfoCache.refresh();
            log.info("预加载省市区经纬度缓存!");

            HospitalLocalCache.init();
            log.info("预加载医院本地缓存!");

            ZyChina3.reload();
            log.info("预加载产品1省市区编码缓存!");

            CtrtaHospitalCountCache.init();
            log.info("预加载成员单位统计本地缓存!");

        }catch (Exception ex){
            log.error(ex.getMessage(),ex);
        }
    }

}
