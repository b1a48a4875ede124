// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.dsl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import groovy.lang.Closure;
import groovy.lang.Script;

/**
 * Base class of the scripts compiled by this library. For mapping scripts it offers the mapping
 * grammar:
 * <pre>
 * globalConfig { key = 'value' }          // parameters of all hospitals
 * config { key = 'value' }                // parameters of the hospital, override the global ones
 * pre { etl -> new PreScript() { def process(Map data) { ... } } }      // false rejects the record
 * post { etl -> new PostScript() { def process(Map result) { ... } } }
 * domain('name') { etl -> new DomainMappingSimple(['field': new FieldMappingSimple('table', 'column'),
 *                                                  'other': new FieldMapping() { def map(Map data) { ... } }]) }
 * domain('name') { etl -> new DomainMappingArray('table', ['field': new RowMappingSimple('column'),
 *                                                          'other': new RowMapping() { def map(Map row) { ... } }]) }
 * domain('name') { etl -> new DomainMapping() { def map(Map data) { ... } } }  // a map or a list of maps
 * </pre>
 * data is the loaded record (table name to its row or rows). etl is the {@link TransformContext}:
 * etl.config holds the parameters, etl.data the record being mapped, etl.println(x) prints in
 * debug runs.
 */
public abstract class TransformScript extends Script {

    private final List<Map.Entry<String, Closure<?>>> domainClosures = new ArrayList<>();

    private final List<Closure<?>> preClosures = new ArrayList<>();

    private final List<Closure<?>> postClosures = new ArrayList<>();

    private final Map<String, Object> configValues = new LinkedHashMap<>();

    private final Map<String, Object> globalConfigValues = new LinkedHashMap<>();

    public void domain(String name, Closure<?> mapping) {
        domainClosures.add(Map.entry(name, mapping));
    }

    public void pre(Closure<?> script) {
        preClosures.add(script);
    }

    public void post(Closure<?> script) {
        postClosures.add(script);
    }

    public void config(Closure<?> body) {
        collect(body, configValues);
    }

    public void globalConfig(Closure<?> body) {
        collect(body, globalConfigValues);
    }

    private static void collect(Closure<?> body, Map<String, Object> values) {
        Closure<?> c = (Closure<?>) body.clone();
        c.setResolveStrategy(Closure.DELEGATE_FIRST);
        c.setDelegate(values);
        c.call();
    }

    public List<Map.Entry<String, Closure<?>>> domainClosures() {
        return domainClosures;
    }

    public List<Closure<?>> preClosures() {
        return preClosures;
    }

    public List<Closure<?>> postClosures() {
        return postClosures;
    }

    public Map<String, Object> configValues() {
        return configValues;
    }

    public Map<String, Object> globalConfigValues() {
        return globalConfigValues;
    }
}
