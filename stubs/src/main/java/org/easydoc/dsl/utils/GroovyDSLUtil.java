// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl.utils;

import java.util.function.Consumer;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import lombok.extern.slf4j.Slf4j;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Compiling and calling Groovy scripts.
 */
@Slf4j
public final class GroovyDSLUtil {

    /**
     * Package of the mapping classes every script can use without an import.
     */
    public static final String SCRIPT_PACKAGE = "org.easydoc.dsl.script";

    private GroovyDSLUtil() {
    }

    /**
     * A class loader compiling scripts with the given script base class and the mapping classes
     * and DataTypeUtil imported. Scripts are not sandboxed: they are written by the project's
     * administrators.
     */
    public static GroovyClassLoader createInSecure(Class<? extends Script> scriptBaseClass) {
        CompilerConfiguration config = new CompilerConfiguration();
        config.setScriptBaseClass(scriptBaseClass.getName());
        config.setSourceEncoding("UTF-8");
        ImportCustomizer imports = new ImportCustomizer();
        imports.addStarImports(SCRIPT_PACKAGE);
        imports.addImports("org.easydoc.index.util.DataTypeUtil");
        config.addCompilationCustomizers(imports);
        return new GroovyClassLoader(GroovyDSLUtil.class.getClassLoader(), config);
    }

    /**
     * Calls a static method of a compiled class; a failure is handed to errors and gives null.
     */
    public static Object callStatic(Class<?> clazz, String method, Consumer<String> errors, Object... args) {
        try {
            return InvokerHelper.invokeStaticMethod(clazz, method, args == null ? new Object[0] : args);
        } catch (Throwable e) {
            log.warn("脚本方法[{}.{}]执行异常", clazz.getName(), method, e);
            errors.accept(method + ": " + message(e));
            return null;
        }
    }

    /**
     * Calls a method of a script instance; a failure is handed to errors and gives null.
     */
    public static Object callScript(Script script, String method, Consumer<String> errors, Object... args) {
        try {
            return script.invokeMethod(method, args == null ? new Object[0] : args);
        } catch (Throwable e) {
            log.warn("脚本方法[{}]执行异常", method, e);
            errors.accept(method + ": " + message(e));
            return null;
        }
    }

    /**
     * Calls a method of a script object by name; failures are thrown.
     */
    public static Object invoke(Object target, String method, Object... args) {
        return InvokerHelper.invokeMethod(target, method, args);
    }

    private static String message(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t && t.getMessage() == null) {
            t = t.getCause();
        }
        return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }
}
