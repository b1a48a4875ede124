// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyClassLoader;

import lombok.extern.slf4j.Slf4j;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.easydoc.dsl.exception.DataTransformException;
import org.easydoc.dsl.utils.GroovyDSLUtil;

/**
 * Compiles the mapping script of a {@link TransformContext} once and maps records with it. Safe
 * for concurrent use.
 */
@Slf4j
public class DefaultDataTransform implements DataTransform {

    private final long version = System.currentTimeMillis();

    private final TransformContext context;

    private final GroovyClassLoader classLoader;

    private final TransformScript script;

    public DefaultDataTransform(TransformContext context) {
        this.context = context;
        this.classLoader = GroovyDSLUtil.createInSecure(TransformScript.class);
        String code = context.dslCode();
        try {
            Class<?> cls = classLoader.parseClass(code, "MappingScript" + version + ".groovy");
            this.script = (TransformScript) InvokerHelper.createScript(cls, new Binding());
            script.run();
        } catch (Exception e) {
            closeQuietly();
            log.error("映射脚本编译或初始化错误:\n{}", code, e);
            throw new DataTransformException(500, "映射脚本编译错误: " + rootMessage(e), e);
        }
        context.configure(script.globalConfigValues(), script.configValues());
    }

    /**
     * Creation time; a transform older than a published change is rebuilt by its holder.
     */
    public long getVersion() {
        return version;
    }

    /**
     * Maps the record: pre scripts (false rejects it with code 412), each domain mapping, then
     * post scripts. The record map itself is handed to the scripts, so their changes stay in it.
     */
    @Override
    public TransformResult transform(Map<String, Object> data) {
        Map<String, Object> record = data == null ? new LinkedHashMap<>() : data;
        context.bind(record);
        try {
            for (Closure<?> pre : script.preClosures()) {
                Object ret = run("前置脚本", () -> GroovyDSLUtil.invoke(pre.call(context), "process", record));
                if (Boolean.FALSE.equals(ret)) {
                    throw new DataTransformException(412, "前置条件不满足，数据未处理");
                }
            }
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Closure<?>> domain : script.domainClosures()) {
                Object value = run("分组域[" + domain.getKey() + "]映射",
                        () -> GroovyDSLUtil.invoke(domain.getValue().call(context), "map", record));
                if (value != null) {
                    result.put(domain.getKey(), value);
                }
            }
            for (Closure<?> post : script.postClosures()) {
                run("后置脚本", () -> GroovyDSLUtil.invoke(post.call(context), "process", result));
            }
            return new TransformResult(result);
        } finally {
            context.unbind();
        }
    }

    private interface Step {
        Object run();
    }

    private Object run(String what, Step step) {
        try {
            return step.run();
        } catch (DataTransformException e) {
            throw e;
        } catch (Exception e) {
            context.println(what + "异常: " + rootMessage(e));
            throw new DataTransformException(500, what + "异常: " + rootMessage(e), e);
        }
    }

    @Override
    public void close() {
        closeQuietly();
    }

    private void closeQuietly() {
        try {
            classLoader.clearCache();
            classLoader.close();
        } catch (IOException e) {
            log.warn("映射脚本类加载器关闭异常: {}", e.getMessage());
        }
    }

    private static String rootMessage(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
