// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The mapping rules of one project, event and hospital, written in the grammar of
 * {@link TransformScript}: common functions (bound to _cs), parameters, pre and post scripts and
 * domain mappings. It is also the etl object the scripts receive.
 */
@Slf4j
public class TransformContext {

    private final boolean debug;

    private final List<String> commons = new ArrayList<>();

    private final List<String> configs = new ArrayList<>();

    private final List<String> globalConfigs = new ArrayList<>();

    private final List<String> pres = new ArrayList<>();

    private final List<String> posts = new ArrayList<>();

    private final List<DomainTransform> domains = new ArrayList<>();

    private final List<String> printlns = Collections.synchronizedList(new ArrayList<>());

    private final ThreadLocal<Map<String, Object>> current = new ThreadLocal<>();

    private volatile Map<String, Object> configValues = Map.of();

    public TransformContext(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Common functions (method definitions) available to all scripts through _cs.
     */
    public void common(String code) {
        commons.add(code);
    }

    /**
     * Parameters of the hospital: the body of a config block.
     */
    public void config(String script) {
        configs.add(script);
    }

    /**
     * Parameters of all hospitals: the body of a globalConfig block.
     */
    public void globalConfig(String script) {
        globalConfigs.add(script);
    }

    /**
     * The body of a PreScript.
     */
    public void pre(String script) {
        pres.add(script);
    }

    /**
     * The body of a PostScript.
     */
    public void post(String script) {
        posts.add(script);
    }

    public void domain(DomainTransform domain) {
        domains.add(domain);
    }

    /**
     * Lines printed with println in debug runs since the last call.
     */
    public List<String> flushPrintlns() {
        synchronized (printlns) {
            List<String> lines = new ArrayList<>(printlns);
            printlns.clear();
            return lines;
        }
    }

    // ---------------------------------------------------------------- for scripts (etl)

    public void println(Object value) {
        String line = String.valueOf(value);
        if (debug) {
            printlns.add(line);
        }
        log.debug("etl: {}", line);
    }

    /**
     * The parameters: global ones overridden by the hospital's.
     */
    public Map<String, Object> getConfig() {
        return configValues;
    }

    /**
     * The record being mapped on this thread.
     */
    public Map<String, Object> getData() {
        return current.get();
    }

    // ---------------------------------------------------------------- for DefaultDataTransform

    void configure(Map<String, Object> global, Map<String, Object> hospital) {
        Map<String, Object> values = new LinkedHashMap<>(global);
        values.putAll(hospital);
        this.configValues = Collections.unmodifiableMap(values);
    }

    void bind(Map<String, Object> data) {
        current.set(data);
    }

    void unbind() {
        current.remove();
    }

    /**
     * The whole mapping script.
     */
    public String dslCode() {
        StringBuilder sb = new StringBuilder();
        if (!commons.isEmpty()) {
            String code = String.join("\n", commons);
            String cls = "CS_" + DigestUtils.md5Hex(code);
            sb.append("class ").append(cls).append(" {\n").append(code).append("\n}\n")
                    .append("def _cs = new ").append(cls).append("()\n\n");
        }
        for (String s : globalConfigs) {
            sb.append("globalConfig {\n").append(s.trim()).append("\n}\n");
        }
        for (String s : configs) {
            sb.append("config {\n").append(s.trim()).append("\n}\n");
        }
        for (String s : pres) {
            sb.append("pre { etl ->\n  new PreScript() {\n").append(s.trim()).append("\n  }\n}\n");
        }
        for (String s : posts) {
            sb.append("post { etl ->\n  new PostScript() {\n").append(s.trim()).append("\n  }\n}\n");
        }
        sb.append('\n');
        for (DomainTransform d : domains) {
            sb.append(d.code()).append('\n');
        }
        return sb.toString();
    }

    /**
     * A Groovy single-quoted string literal.
     */
    static String quote(String value) {
        String v = value == null ? "" : value;
        return "'" + v.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
