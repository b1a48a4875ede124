// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;

import org.easydoc.index.internal.DocsFilterSort;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.IndexDefinition;

/**
 * One event (medical history) of a subject: the event document, the subject document and the
 * documents hanging on the event or on the subject, by domain name.
 */
@Getter
public class EventDoc {

    @JsonIgnore
    private final IndexDefinition definition;

    private final JoinDoc rootDoc;

    private final JoinDoc baseDoc;

    private final Map<String, List<JoinDoc>> extDocs;

    public EventDoc(IndexDefinition definition, JoinDoc rootDoc, JoinDoc baseDoc, Map<String, List<JoinDoc>> extDocs) {
        this.definition = definition;
        this.rootDoc = rootDoc;
        this.baseDoc = baseDoc;
        this.extDocs = extDocs == null ? new LinkedHashMap<>() : new LinkedHashMap<>(extDocs);
    }

    /**
     * No event document was found.
     */
    public boolean isEmpty() {
        return baseDoc == null;
    }

    public List<JoinDoc> extDocs(String domainName) {
        List<JoinDoc> docs = extDocs.get(domainName);
        return docs == null ? new ArrayList<>() : docs;
    }

    /**
     * Documents of a domain: the subject or event document, or the documents hanging on them.
     */
    public List<JoinDoc> domainDocs(String domainName) {
        if (rootDoc != null && Objects.equals(rootDoc.getDomainName(), domainName)) {
            return new ArrayList<>(List.of(rootDoc));
        }
        if (baseDoc != null && Objects.equals(baseDoc.getDomainName(), domainName)) {
            return new ArrayList<>(List.of(baseDoc));
        }
        return extDocs(domainName);
    }

    /**
     * All documents: subject, event, then the others.
     */
    public List<JoinDoc> allDocs() {
        List<JoinDoc> all = new ArrayList<>();
        if (rootDoc != null) {
            all.add(rootDoc);
        }
        if (baseDoc != null) {
            all.add(baseDoc);
        }
        extDocs.values().forEach(all::addAll);
        return all;
    }

    private List<String> domainNames() {
        List<String> names = new ArrayList<>();
        if (rootDoc != null) {
            names.add(rootDoc.getDomainName());
        }
        if (baseDoc != null) {
            names.add(baseDoc.getDomainName());
        }
        for (String dn : extDocs.keySet()) {
            if (!names.contains(dn)) {
                names.add(dn);
            }
        }
        return names;
    }

    private boolean single(String domainName) {
        DomainInfo domain = definition == null ? null : definition.domainByName(domainName);
        if (domain == null) {
            return (rootDoc != null && Objects.equals(rootDoc.getDomainName(), domainName))
                    || (baseDoc != null && Objects.equals(baseDoc.getDomainName(), domainName));
        }
        return domain.single();
    }

    /**
     * Contents by domain name, every domain as a list.
     */
    public Map<String, List<Map<String, Object>>> contentMap() {
        Map<String, List<Map<String, Object>>> map = new LinkedHashMap<>();
        for (String dn : domainNames()) {
            List<Map<String, Object>> contents = new ArrayList<>();
            for (JoinDoc d : domainDocs(dn)) {
                contents.add(new LinkedHashMap<>(d.getContent()));
            }
            map.put(dn, contents);
        }
        return map;
    }

    /**
     * Contents by domain name: a map for single-document domains, a list of maps otherwise.
     */
    public Map<String, Object> withContents() {
        return withContents(null);
    }

    /**
     * As {@link #withContents()}, for the named domains only (all when null or empty).
     */
    public Map<String, Object> withContents(Collection<String> domainNames) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String dn : domainNames()) {
            if (domainNames != null && !domainNames.isEmpty() && !domainNames.contains(dn)) {
                continue;
            }
            List<JoinDoc> docs = domainDocs(dn);
            if (single(dn)) {
                if (!docs.isEmpty()) {
                    map.put(dn, new LinkedHashMap<>(docs.get(0).getContent()));
                }
            } else {
                List<Map<String, Object>> contents = new ArrayList<>();
                docs.forEach(d -> contents.add(new LinkedHashMap<>(d.getContent())));
                map.put(dn, contents);
            }
        }
        return map;
    }

    /**
     * Documents by domain name as maps ({@link JoinDoc#toMap()}): a map for single-document
     * domains, a list of maps otherwise.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String dn : domainNames()) {
            List<JoinDoc> docs = domainDocs(dn);
            if (single(dn)) {
                if (!docs.isEmpty()) {
                    map.put(dn, docs.get(0).toMap());
                }
            } else {
                List<Map<String, Object>> list = new ArrayList<>();
                docs.forEach(d -> list.add(d.toMap()));
                map.put(dn, list);
            }
        }
        return map;
    }

    /**
     * Field values keyed "domain.field": the value for single-document domains, the list of
     * values otherwise.
     */
    public Map<String, Object> flatMap() {
        return flatten(".", null);
    }

    /**
     * Field values keyed "domain#field", after picking and ordering each domain's documents with
     * the domain's filter (when given): the value for single-document domains, the list of values
     * otherwise.
     */
    public Map<String, Object> zipMap(Map<String, ? extends DocsFilterSort> filterSorts) {
        return flatten("#", filterSorts);
    }

    private Map<String, Object> flatten(String separator, Map<String, ? extends DocsFilterSort> filterSorts) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String dn : domainNames()) {
            List<JoinDoc> docs = domainDocs(dn);
            DocsFilterSort fs = filterSorts == null ? null : filterSorts.get(dn);
            if (fs != null) {
                docs = fs.filterThenSort(docs);
            }
            if (single(dn)) {
                if (!docs.isEmpty()) {
                    docs.get(0).getContent().forEach((fn, v) -> map.put(dn + separator + fn, v));
                }
            } else {
                Map<String, List<Object>> values = new LinkedHashMap<>();
                for (JoinDoc d : docs) {
                    d.getContent().forEach((fn, v) -> {
                        if (v != null) {
                            values.computeIfAbsent(fn, k -> new ArrayList<>()).add(v);
                        }
                    });
                }
                values.forEach((fn, vs) -> map.put(dn + separator + fn, vs));
            }
        }
        return map;
    }
}
