/*
 * Compiles each project's global Groovy processing scripts and plugs them into the document and
 * index pipelines. Factories registered at startup look up the compiled classes for a project,
 * event and hospital scope by script type and wrap them in delegates that call named static script
 * methods. Compiled classes are cached per project in a shared static map. They are built lazily
 * under a per-project lock and dropped when a cache update arrives for that project's key. Script
 * errors are gathered through a callback, and an exception is thrown only after every script in
 * the group has run.
 */
package com.syrotro.station.elink.process;

import com.syrotro.station.elink.model.ProcessType;
import com.syrotro.station.elink.model.ScriptType;
import com.syrotro.station.elink.service.ScriptProcessService;
import com.syrotro.station.elink.vo.ScriptProcessVo;

import groovy.lang.GroovyClassLoader;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.dsl.TransformScript;
import org.easydoc.dsl.exception.DataTransformException;
import org.easydoc.dsl.utils.GroovyDSLUtil;
import org.easydoc.index.DocIndexOption;
import org.easydoc.index.DocsProcessContext;
import org.easydoc.index.DocsTransformProcess;
import org.easydoc.index.DocsTransformProcessFactory;
import org.easydoc.index.DocsValidateProcess;
import org.easydoc.index.DocsValidateProcessFactory;
import org.easydoc.index.IndexEventPostProcess;
import org.easydoc.index.IndexEventPostProcessFactory;
import org.easydoc.index.IndexPostProcess;
import org.easydoc.index.IndexPostProcessContext;
import org.easydoc.index.IndexPreProcess;
import org.easydoc.index.IndexPreProcessContext;
import org.easydoc.index.IndexPreProcessFactory;
import org.easydoc.index.IndexSubjectPostProcess;
import org.easydoc.index.IndexSubjectPostProcessFactory;
import org.easydoc.index.IndexTransformContext;
import org.easydoc.index.IndexTransformProcess;
import org.easydoc.index.IndexTransformProcessFactory;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.util.MapSourceUtil;
import org.springframework.stereotype.Component;
import org.station.core.tool.redis.LocalCacheHolder;
import org.station.core.tool.redis.RedisStreamUtil;

/**
 * Registered as a local cache holder so that refresh events for the cache named by cacheName reach
 * this bean; refresh(Integer) publishes those events.
 */
@Component
@AllArgsConstructor
@Slf4j
public class ProjectProcessScriptSupport implements LocalCacheHolder {

    /**
     * 配置缓存名称
     */
    private static final String CACHE_NAME = "PROJECT_PROCESS";

    /**
     * 项目编译脚本字节码内存存储 项目ID=》项目编译数据持有者[包含类加载器以及对应的类集合]
     */
    private static final Map<Integer, ProjectProcessScriptHolder> contextCache = new ConcurrentHashMap<>();
    /**
     * One monitor object per project ID, so builds for different projects do not block each other.
     * Entries are created on demand and are never removed.
     */
    private final Map<Integer, Object> locks = new ConcurrentHashMap<>();

    private final ScriptProcessService scriptProcessService;

    /**
     * Runs once after construction. It registers each factory with its library context so the
     * pipelines can ask for script-backed processes by project.
     */
    @PostConstruct
    public void init() {
        DocsProcessContext.register(new ScriptValidateProcessFactory());
        DocsProcessContext.register(new ScriptDocTransformProcessFactory());

        IndexPreProcessContext.register(new ScriptIndexPreProcessFactory());
        // The event and subject post-process factories share one delegate base and differ only in
        // the script type given here and the scope they match.
        IndexPostProcessContext.register(new ScriptIndexEventPostProcessFactory(ScriptType.EVENT_PROCESS.name()));
        IndexPostProcessContext.register(new ScriptIndexSubjectPostProcessFactory(ScriptType.PATIENT_PROCESS.name()));
        IndexTransformContext.register(new ScriptIndexTransformProcessFactory());
    }

    @Override
    public String cacheName() {
        return CACHE_NAME;
    }

    @Override
    public void refresh(String key, Object value, long timestamp) {
        // Expects the key format written by refresh(Integer): one leading character and then the
        // project ID. For example, "P12" gives 12. A key without a numeric tail makes parseInt
        // throw.
        Integer projectId = Integer.parseInt(key.substring(1));
        // 先清除，后续获取将会重新编译
        Optional.ofNullable(contextCache.remove(projectId))
                .ifPresent(ProjectProcessScriptHolder::close);

        // Rebuilds at once instead of waiting for the next lookup, so compile errors appear in
        // this refresh call. If close above throws, this rebuild is skipped and the next lookup
        // compiles lazily.
        ProjectProcessScriptHolder context = getContext(projectId);
        log.warn("本地项目PID={}, 缓存版本={}, 脚本对象={}", projectId, context.version, context);
    }

    @Override
    public void evict(String key) {
        // 不做单个key驱逐
    }

    /**
     * Does not clear the local cache directly. It publishes an update with key "P"+projectId, and
     * each node that receives the event recompiles through refresh(String, Object, long).
     */
    public void refresh(Integer projectId) {
        RedisStreamUtil.publishUpdateEvent(CACHE_NAME, "P" + projectId, System.currentTimeMillis());
    }

    /**
     * Uses double-checked locking. The fast path reads the concurrent map without locking, and the
     * second read inside the lock stops two threads from compiling the same project twice.
     */
    private ProjectProcessScriptHolder getContext(Integer projectId) {
        ProjectProcessScriptHolder context = contextCache.get(projectId);
        if (context != null) return context;

        Object lock = locks.computeIfAbsent(projectId, k -> new Object());
        synchronized (lock) {
            context = contextCache.get(projectId);
            if (context == null) {
                // If compiling any script fails, the exception leaves before put, so no partial
                // holder is cached and the next call tries again.
                context = Objects.requireNonNull(buildContext(projectId), "处理过程构建异常");
                contextCache.put(projectId, context);
            }
            return context;
        }
    }

    /**
     * Compiles every GLOBAL process returned for the project into one new holder. Other process
     * types are skipped, and scripts are added in the order the service returns them.
     */
    private ProjectProcessScriptHolder buildContext(Integer projectId) {
        // 对应项目数据处理方法实现
        List<ScriptProcessVo> processVos = scriptProcessService.findGlobalProcessInProject(projectId);
        ProjectProcessScriptHolder context = new ProjectProcessScriptHolder();
        for (ScriptProcessVo item : processVos) {
            if (Objects.equals(ProcessType.GLOBAL.type, item.getProcessType())) {
                Integer eventId = item.getEventId();
                Integer hospitalId = item.getHospitalId();
                // Compilation happens inside the withScript callback. Each item is stored under
                // its type and its normalized event and hospital scope.
                item.withScript(s -> context.addScript(item.getScriptType(),
                        scopeOf(projectId, eventId, hospitalId), s));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("完成项目【{}】脚本编译过程", projectId);
        }
        return context;
    }

    /**
     * Null or negative IDs become 0, which stands for "any". For example, project 12, event 5 and
     * hospital null give "P12E5H0", and project 12, event -1 and hospital 3 give "P12E0H3".
     */
    private static String scopeOf(Integer projectId, Integer eventId, Integer hospitalId) {
        eventId = (eventId != null && eventId > -1) ? eventId : 0;
        hospitalId = (hospitalId != null && hospitalId > -1) ? hospitalId : 0;
        return "P" + projectId + "E" + eventId + "H" + hospitalId;
    }

    /**
     * Matches three scopes: project-wide (E0H0), event-wide (E<eventId>H0) and the exact event and
     * hospital pair. A script saved with only a hospital, such as "P12E0H3", is matched only when
     * the requested eventId is null or negative. Result order follows the order in which
     * buildContext added the scripts.
     */
    public List<ScriptClassItem> scriptItemsByType(String type, Integer projectId, Integer eventId, Integer hospitalId) {
        // The first call for a project can compile all of its scripts. With event 5 and hospital
        // 3, the accepted scopes are P12E0H0, P12E5H0 and P12E5H3.
        return getContext(projectId)
                .scriptClasses
                .stream()
                .filter(o -> o.type.equals(type) &&
                        (o.scope.equals(scopeOf(projectId, null, null)) ||
                                o.scope.equals(scopeOf(projectId, eventId, null)) ||
                                o.scope.equals(scopeOf(projectId, eventId, hospitalId)))
                )
                .toList();
    }

    /**
     * Holds one project's compiled classes together with the class loader that defined them, so
     * that closing the holder releases both.
     */
    private static class ProjectProcessScriptHolder {
        /**
         * Build time in milliseconds. Only refresh logs it, to show which build is current.
         */
        private final long version = System.currentTimeMillis();
        private final GroovyClassLoader classLoader = GroovyDSLUtil.createInSecure(TransformScript.class);
        /**
         * Copy-on-write, so the streams in scriptItemsByType can read the list while a build is
         * still adding to it.
         */
        private final List<ScriptClassItem> scriptClasses = new CopyOnWriteArrayList<>();

        private ProjectProcessScriptHolder() {
        }

        private void addScript(String type, String scope, String scriptBody) {
            try {
                // parseClass compiles the script source into a class in this holder's loader. Any
                // compile failure becomes an IllegalStateException that stops the whole project
                // build.
                scriptClasses.add(new ScriptClassItem(type, scope, classLoader.parseClass(scriptBody)));
            } catch (Exception e) {
                throw new IllegalStateException("脚本编译错误" + e.getMessage());
            }
        }

        /**
         * Called only after the holder has been removed from the cache. The list is cleared first,
         * so a reader still holding this instance sees no classes from a closed loader.
         */
        private void close() {
            try {
                this.scriptClasses.clear();
                this.classLoader.close();
            } catch (IOException e) {
                log.error("上下文关闭IO异常", e);
                throw new DataTransformException(500, "Groovy类加载器上下文关闭IO异常:" + e.getMessage());
            }
        }
    }

    /**
     * Pairs a compiled class with the script type and scope string used to select it.
     */
    public record ScriptClassItem(String type, String scope, Class<?> clazz) {
    }

    private class ScriptValidateProcessFactory implements DocsValidateProcessFactory {

        @Override
        public DocsValidateProcess getInstance(Integer projectId, Integer eventId, Integer hospitalId) {
            // 检查数据处理项目内是否存在校验脚本，如存在使用它
            List<ScriptClassItem> classes = scriptItemsByType(ScriptType.EVENT_VALIDATE.name(),
                    projectId, eventId, hospitalId);
            // Returns null rather than an empty delegate when no validation script matches the
            // scope.
            return classes.isEmpty() ? null : new DocsValidateProcessDelegate(classes);
        }
    }

    private record DocsValidateProcessDelegate(List<ScriptClassItem> classes) implements DocsValidateProcess {
        private static final String FUNC_NAME = "validate";

        /**
         * Calls the static validate(source) of every matched script in order. Entries from List
         * results are collected as strings, with null entries dropped, and results that are not
         * lists are ignored.
         */
        @Override
        public List<String> validate(Map<String, Object> source) {
            List<String> validErrors = new ArrayList<>();
            List<String> scriptErrors = new ArrayList<>();

            if (classes != null && !classes.isEmpty()) {
                for (ScriptClassItem item : classes) {
                    // Script runtime errors reach scriptErrors through the callback instead of
                    // being thrown, so the later scripts still run.
                    Object items = GroovyDSLUtil.callStatic(item.clazz, FUNC_NAME, scriptErrors::add, source);
                    if (items instanceof List<?> valids) {
                        // 收集非空的校验结果
                        valids.forEach(o -> {
                            if (o != null) validErrors.add(o.toString());
                        });
                    }
                }
                // 脚本执行异常抛出
                if (!scriptErrors.isEmpty()) {
                    log.error("Validate脚本执行异常 {}", scriptErrors);
                    throw new IllegalStateException("数据处理过程异常");
                }
            }

            return validErrors;
        }

    }

    private class ScriptDocTransformProcessFactory implements DocsTransformProcessFactory {

        @Override
        public DocsTransformProcess getInstance(Integer projectId, Integer eventId, Integer hospitalId) {
            // 检查数据处理项目内是否存在转换脚本，如存在使用它
            List<ScriptClassItem> classes = scriptItemsByType(ScriptType.EVENT_TRANSFORM.name(),
                    projectId, eventId, hospitalId);
            return classes.isEmpty() ? null : new DocsTransformProcessDelegate(classes);
        }

    }

    /**
     * Runs every matched script's static transform(source) in order on the same map and discards
     * the return values.
     */
    private record DocsTransformProcessDelegate(List<ScriptClassItem> classes) implements DocsTransformProcess {
        private static final String FUNC_NAME = "transform";
        @Override
        public void transform(Map<String, Object> source) {
            List<String> scriptErrors = new ArrayList<>();

            if (classes != null && !classes.isEmpty()) {
                for (ScriptClassItem item : classes) {
                    GroovyDSLUtil.callStatic(item.clazz, FUNC_NAME, scriptErrors::add, source);
                }
                // 脚本执行异常抛出
                if (!scriptErrors.isEmpty()) {
                    log.error("Transform脚本执行异常 {}", scriptErrors);
                    throw new IllegalStateException("数据处理过程异常");
                }
            }
        }

    }

    private class ScriptIndexEventPostProcessFactory implements IndexEventPostProcessFactory {

        private final String scriptType;

        private ScriptIndexEventPostProcessFactory(String scriptType) {
            this.scriptType = scriptType;
        }

        @Override
        public IndexEventPostProcess getInstance(Integer projectId, Integer eventId, Integer hospitalId) {
            // Uses the full project, event and hospital scope, unlike the subject variant below.
            List<ScriptClassItem> items = scriptItemsByType(scriptType, projectId, eventId, hospitalId);
            return items.isEmpty() ? null : new IndexEventPostProcessDelegate(items);
        }

    }

    private static class IndexEventPostProcessDelegate extends IndexPostProcessDelegate
            implements IndexEventPostProcess {

        public IndexEventPostProcessDelegate(List<ScriptClassItem> classItems) {
            super(classItems);
        }

    }

    private class ScriptIndexSubjectPostProcessFactory implements IndexSubjectPostProcessFactory {

        private final String scriptType;

        private ScriptIndexSubjectPostProcessFactory(String scriptType) {
            this.scriptType = scriptType;
        }

        @Override
        public IndexSubjectPostProcess getInstance(Integer projectId) {
            // Passes null for event and hospital, so only project-wide P<id>E0H0 scripts of this
            // type match.
            List<ScriptClassItem> items = scriptItemsByType(scriptType, projectId, null, null);
            return items.isEmpty() ? null : new IndexSubjectPostProcessDelegate(items);
        }

    }

    private static class IndexSubjectPostProcessDelegate extends IndexPostProcessDelegate
            implements IndexSubjectPostProcess {

        public IndexSubjectPostProcessDelegate(List<ScriptClassItem> classItems) {
            super(classItems);
        }

    }

    /**
     * Base for event and subject post-processing. It merges the results of every script's handler
     * and exposes the union of their watch and include names.
     */
    private static class IndexPostProcessDelegate implements IndexPostProcess {
        private static final String WATCH_FUNC = "watch";
        private static final String INCLUDE_FUNC = "include";
        private static final String HANDLER_FUNC = "handler";

        private final List<ScriptClassItem> classItems;
        private final Set<String> watchs;
        private final Set<String> includes;

        /**
         * Calls watch and include once, here. A script failure in either throws out of the
         * constructor, so the factory's getInstance throws instead of returning a delegate.
         */
        public IndexPostProcessDelegate(List<ScriptClassItem> classItems) {
            this.classItems = classItems;
            this.watchs = callSetFunc(WATCH_FUNC);
            this.includes = callSetFunc(INCLUDE_FUNC);
        }

        @Override
        public Set<String> watchs() {
            return watchs;
        }

        @Override
        public Set<String> includes() {
            return includes;
        }

        /**
         * Calls the no-argument static method on each script and keeps only non-blank String
         * entries of List results. Duplicates across scripts collapse in the set, and the returned
         * set is read-only.
         */
        private Set<String> callSetFunc(String funcName) {
            Set<String> items = new HashSet<>();

            List<String> errs = new ArrayList<>();
            for (ScriptClassItem classItem : classItems) {
                Object obj = GroovyDSLUtil.callStatic(classItem.clazz, funcName, errs::add);
                if (obj instanceof List<?> names) {
                    for (Object item : names) {
                        if (item instanceof String name && StringUtils.isNotBlank(name)) {
                            items.add(name);
                        }
                    }
                }
            }
            if (!errs.isEmpty()) {
                throw new DataTransformException(500, "调用【"+ funcName +"】方法异常");
            }
            return Collections.unmodifiableSet(items);
        }

        @Override
        public Map<String, Object> doProcess(IndexDefinition definition, Map<String, Object> source) {
            Map<String, Object> result = new HashMap<>(8);
            Map<String, Map<String, Object>> mapItems = new HashMap<>(16);
            List<String> errs = new ArrayList<>();

            for (ScriptClassItem script : classItems) {
                Object obj = GroovyDSLUtil.callStatic(script.clazz, HANDLER_FUNC, errs::add, source);
                // Values that are neither Map nor List are ignored.
                if (obj instanceof Map) {
                    ((Map) obj).forEach((BiConsumer<String, Object>) (domainName, content) -> {
                        if (content instanceof Map<?, ?> item) {
                            mapItems.computeIfAbsent(domainName, k -> new HashMap<>(8))
                                    .putAll(((Map<String, Object>) item));
                        } else if (content instanceof List<?>) {
                            result.put(domainName, content);
                        }
                    });
                }
            }

            if (!errs.isEmpty()) {
                throwWithErrs(definition, source, HANDLER_FUNC, errs);
            }
            // Map-valued domains are added last, so they replace a List stored under the same
            // domain name.
            result.putAll(mapItems);
            return result;
        }

    }

    private class ScriptIndexPreProcessFactory implements IndexPreProcessFactory {

        @Override
        public IndexPreProcess getInstance(Integer projectId) {
            // Only project-wide pre-process scripts match, because event and hospital are null.
            List<ScriptClassItem> classes = scriptItemsByType(ScriptType.EVENT_PRE_PROCESS.name(),
                    projectId, null, null);
            return classes.isEmpty() ? null : new IndexPreProcessDelegate(classes);
        }

    }

    private record IndexPreProcessDelegate(List<ScriptClassItem> classItems) implements IndexPreProcess {
        private static final String TRANS_FUNC = "transform";

        @Override
        public Map<String, Object> doProcess(IndexDefinition definition, Map<String, Object> source,
                                             DocIndexOption option) {
            // Starts empty, so the output holds only what the scripts return, merged in order with
            // MapSourceUtil.merge.
            Map<String, Object> result = new HashMap<>(8);
            List<String> errs = new ArrayList<>();

            for (ScriptClassItem script : classItems) {
                Object obj = GroovyDSLUtil.callStatic(script.clazz, TRANS_FUNC, errs::add, source);
                if (obj instanceof Map<?, ?> m) {
                    MapSourceUtil.merge(result, m);
                }
            }

            if (!errs.isEmpty()) {
                throwWithErrs(definition, source, TRANS_FUNC, errs);
            }
            return result;
        }

    }

    private class ScriptIndexTransformProcessFactory implements IndexTransformProcessFactory {

        @Override
        public List<IndexTransformProcess> getInstances(Integer projectId, Integer eventId) {
            // Hospital is null, so scripts match at project scope or at this event's scope.
            // Hospital-specific index transforms are never returned here.
            List<ScriptClassItem> classes = scriptItemsByType(ScriptType.INDEX_TRANSFORM.name(),
                    projectId, eventId, null);
            if (classes.isEmpty()) {
                return List.of();
            }
            // Unlike the other factories, this one creates one delegate per script, so each script
            // keeps its own target and include set. It returns an empty list rather than null when
            // none match.
            List<IndexTransformProcess> processes = new ArrayList<>(classes.size());
            for (ScriptClassItem aClass : classes) {
                processes.add(new IndexTransformProcessDelegate(aClass));
            }
            return processes;
        }

    }

    private static class IndexTransformProcessDelegate implements IndexTransformProcess {
        private static final String TRANS_FUNC = "transform";
        private static final String TARGET_FUNC = "target";
        private static final String INCLUDE_FUNC = "include";

        private final ScriptClassItem classItem;
        private final String target;
        private final Set<String> includes;

        /**
         * target and include are read once at construction, and errors in either make construction
         * fail.
         */
        public IndexTransformProcessDelegate(ScriptClassItem classItem) {
            this.classItem = classItem;
            this.target = callTarget();
            this.includes = callInclude();
        }

        @Override
        public String target() {
            return target;
        }

        private String callTarget() {
            List<String> errs = new ArrayList<>();
            Object obj = GroovyDSLUtil.callStatic(classItem.clazz, TARGET_FUNC, errs::add);
            if (!errs.isEmpty()) {
                throw new DataTransformException(500, "调用【"+ TARGET_FUNC +"】方法异常");
            }
            // A null or non-String result from the script's target method gives a null target.
            return obj instanceof String t ? t : null;
        }

        @Override
        public Set<String> includes() {
            return includes;
        }

        private Set<String> callInclude() {
            Set<String> items = new HashSet<>();

            List<String> errs = new ArrayList<>();
            // Errors are checked only after the result has been collected, which matches how the
            // post-process delegate reads names.
            Object obj = GroovyDSLUtil.callStatic(classItem.clazz, INCLUDE_FUNC, errs::add);
            if (obj instanceof List<?> names) {
                for (Object item : names) {
                    if (item instanceof String name && StringUtils.isNotBlank(name)) {
                        items.add(name);
                    }
                }
            }
            if (!errs.isEmpty()) {
                throw new DataTransformException(500, "调用【"+INCLUDE_FUNC+"】方法异常");
            }
            return Collections.unmodifiableSet(items);
        }

        @Override
        public Map<String, Object> doProcess(IndexDefinition definition, Map<String, Object> source) {
            List<String> errs = new ArrayList<>();
            Object obj = GroovyDSLUtil.callStatic(classItem.clazz, TRANS_FUNC, errs::add, source);

            if (!errs.isEmpty()) {
                throwWithErrs(definition, source, TRANS_FUNC, errs);
            }
            return (Map<String, Object>) (obj instanceof Map<?, ?> m ? m : null);
        }

        @Override
        public Map<String, Object> doProcess(IndexDefinition definition, String method, Map<String, Object> source) {
            // Rejects a null or empty method name before any script call, because the name is used
            // directly as the static method to call.
            if (StringUtils.isEmpty(method)) {
                throw new DataTransformException(500, "调用的方法名为空");
            }
            List<String> errs = new ArrayList<>();
            Object obj = GroovyDSLUtil.callStatic(classItem.clazz, method, errs::add, source);

            if (!errs.isEmpty()) {
                throwWithErrs(definition, source, method, errs);
            }
            return (Map<String, Object>) (obj instanceof Map<?, ?> m ? m : null);
        }

        public Map<String, Object> doProcess(IndexDefinition definition, String method, EventDoc source) {
            if (StringUtils.isEmpty(method)) {
                throw new DataTransformException(500, "调用的方法名为空");
            }
            List<String> errs = new ArrayList<>();
            Object obj = GroovyDSLUtil.callStatic(classItem.clazz, method, errs::add, source);

            if (!errs.isEmpty()) {
                log.error("AA调用【{}】方法异常: {}, base doc = {}", method, errs, source.getBaseDoc().getContent());
                throw new DataTransformException(500, "调用【"+method+"】方法异常");
            }
            return (Map<String, Object>) (obj instanceof Map<?, ?> m ? m : null);
        }

    }

    /**
     * Never returns normally. It logs the source entry keyed by the index's base domain name,
     * which can be null if the source lacks that domain, and then always throws.
     */
    private static void throwWithErrs(IndexDefinition definition, Map<String, Object> source,
                                      String func, List<String> errs) {
        String baseName = definition.baseDomain().getName();
        Object base = source.get(baseName);

        log.error("调用【{}】方法异常: {}, base doc = {}", func, errs, base);
        throw new DataTransformException(500, "调用【"+func+"】方法异常");
    }

}
