/*
 * Clears five named caches once the application has started, then reloads dictionary data through
 * MetaDicService. Spring creates this runner only when station.metadata.runner is active or unset.
 * Any exception is logged and swallowed, so a failed clear or reload never stops startup.
 */
package com.syrotro.station.metadata;

import com.syrotro.station.metadata.service.MetaDicService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.station.core.cache.utils.CacheUtil;

@Slf4j
@Component
@AllArgsConstructor
@ConditionalOnProperty(prefix = "station.metadata", name = "runner", havingValue = "active", matchIfMissing = true)
public class MetadataTasksAfterRun implements ApplicationRunner {

    private final MetaDicService metaDicService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // The caches are cleared one after another inside a single try block, so a failure on one
        // skips every later clear and the dictionary reload.
        try {
            CacheUtil.clear("station:biz");
            log.info("清理字典缓存!");

            CacheUtil.clear("station:sys");
            log.info("清理系统缓存!");

            CacheUtil.clear("HOSPITAL_CACHE");
            log.info("清理医院缓存!");

            CacheUtil.clear("station:param");
            log.info("清理系统参数缓存!");

            CacheUtil.clear("PROJECT_PARAM_CACHE");
            log.info("清理项目参数缓存!");

            // 重新加载字典信息
            metaDicService.loadDicAfterRun();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }
}
