/*
 * Compiles Groovy post-processing scripts for chart statistics once and keeps each compiled class
 * in a static cache. The cache key is the caller's uid, or the MD5 hex of the script text when the
 * uid is blank. resetOption and resetParam look up or compile the script, then call its static
 * option or resetParam function on the caller's data, and script errors become exceptions. A
 * cached entry is never recompiled when the text under the same uid changes; only refreshAll
 * empties the cache and closes each class loader it held.
 */
package com.syrotro.station.research.process;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.dsl.TransformScript;
import org.easydoc.dsl.exception.DataTransformException;
import org.easydoc.dsl.utils.GroovyDSLUtil;
import org.easydoc.elasticsearch.chart.ChartEsStatParam;
import org.springframework.stereotype.Component;
import org.station.core.exception.CodedException;

/**
 * @description 图表统计语句后处理支持
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ChartPostProcessSupport {

    /**
     * Static, so compiled scripts are shared by every instance and stay until refreshAll removes
     * them.
     */
    private static final Map<String, ScriptClassHolder> contextCache = new ConcurrentHashMap<>();
    private static final Object lock = new Object();

    public static void resetOption(String scriptBody, String uid, List<Map<String, Object>> source, Map<String, Object> option) {
        if (StringUtils.isNotBlank(scriptBody)) {
            ScriptClassHolder holder = getContext(uid, scriptBody);
            holder.doOption(source, option);
            if (option.remove("@throw") instanceof String msg) {
                throw new CodedException("500710", msg);
            }
        }
    }

    public static void resetParam(String scriptBody, String uid, ChartEsStatParam param) {
        if (StringUtils.isNotBlank(scriptBody)) {
            ScriptClassHolder holder = getContext(uid, scriptBody);
            holder.resetParam(param);
        }
    }

    /**
     * Double-checked lookup: the unlocked get serves the common hit, and the second get inside the
     * lock stops two threads that miss together from compiling the same script twice.
     */
    private static ScriptClassHolder getContext(String uid, String scriptBody) {
        if (StringUtils.isBlank(uid)) {
            // Without a uid, the same text always maps to the same key, so identical anonymous
            // scripts share one compiled class.
            uid = DigestUtils.md5Hex(scriptBody);
        }
        ScriptClassHolder context = contextCache.get(uid);
        if (context != null) {
            return context;
        } else {
            synchronized (lock) {
                context = contextCache.get(uid);
                if (context == null) {
                    final long start = System.currentTimeMillis();
                    context = new ScriptClassHolder(scriptBody);
                    final long cost = System.currentTimeMillis() - start;
                    log.warn("图表统计脚本#{}#编译完成，耗时{}ms", uid, cost);
                    contextCache.put(uid, context);
                    log.warn("图表统计已缓存脚本数量={}", contextCache.size());
                }
            }
            return context;
        }
    }

    public static int refreshAll() {
        if (log.isDebugEnabled()) {
            log.debug("清除所有图表后处理脚本编译缓存");
        }
        // Keys are copied first so removal does not run while iterating the live key set. remove
        // may return null if another thread already took the entry, hence the Optional.
        final List<String> uids = new ArrayList<>(contextCache.keySet());
        for (String uid : uids) {
            Optional.ofNullable(contextCache.remove(uid)).ifPresent(ScriptClassHolder::close);
        }
        // Counts the keys in the snapshot, which can include entries another thread removed first.
        return uids.size();
    }

    private static class ScriptClassHolder {
        /**
         * Each holder owns its own class loader, so closing it releases exactly the classes
         * compiled for that script.
         */
        private final GroovyClassLoader classLoader = GroovyDSLUtil.createInSecure(TransformScript.class);
        private final Class<?> scriptCls;

        private ScriptClassHolder(String scriptBody) {
            scriptCls = classLoader.parseClass(scriptBody);
        }

        /**
         * The script reports failures through the error callback rather than by throwing. Any
         * collected message is logged and turned into an IllegalStateException with a generic
         * message.
         */
        public void doOption(List<Map<String, Object>> source, Map<String, Object> option) {
            final List<String> scriptErrors = new ArrayList<>();
            GroovyDSLUtil.callStatic(scriptCls, "option", scriptErrors::add, source, option);
            if (!scriptErrors.isEmpty()) {
                log.error("option脚本执行异常 {}", scriptErrors);
                throw new IllegalStateException("数据处理过程异常");
            }
        }

        public void resetParam(ChartEsStatParam param) {
            final List<String> scriptErrors = new ArrayList<>();
            GroovyDSLUtil.callStatic(scriptCls, "resetParam", scriptErrors::add, param);
            if (!scriptErrors.isEmpty()) {
                log.error("resetParam脚本执行异常 {}", scriptErrors);
                throw new IllegalStateException("数据处理过程异常");
            }
        }

        /**
         * Called only from refreshAll, after the entry has left the cache. An IOException is
         * logged and rethrown, which stops refreshAll part way and leaves later entries cached.
         */
        private void close() {
            try {
                classLoader.close();
            } catch (IOException e) {
                log.error("上下文关闭IO异常", e);
                throw new DataTransformException(500, "Groovy类加载器上下文关闭IO异常:" + e.getMessage());
            }
        }
    }
}
