// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal.document;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;

import org.easydoc.index.internal.IndexDefinition;

/**
 * A subject (patient): its document, the documents hanging on it by domain name, and its events.
 */
@Getter
public class SubjectPack {

    @JsonIgnore
    private final IndexDefinition definition;

    private final JoinDoc rootDoc;

    private final Map<String, List<JoinDoc>> rootExtDocs;

    private final List<EventDoc> events;

    public SubjectPack(IndexDefinition definition, JoinDoc rootDoc, Map<String, List<JoinDoc>> rootExtDocs,
                       List<EventDoc> events) {
        this.definition = definition;
        this.rootDoc = rootDoc;
        this.rootExtDocs = rootExtDocs == null ? new LinkedHashMap<>() : new LinkedHashMap<>(rootExtDocs);
        this.events = events == null ? new ArrayList<>() : new ArrayList<>(events);
    }

    /**
     * The event documents of the subject.
     */
    public List<JoinDoc> getEventBases() {
        List<JoinDoc> bases = new ArrayList<>();
        for (EventDoc e : events) {
            if (e.getBaseDoc() != null) {
                bases.add(e.getBaseDoc());
            }
        }
        return bases;
    }

    /**
     * Documents of a domain over the subject and all its events.
     */
    public List<JoinDoc> domainDocs(String domainName) {
        return domainDocs(domainName, null);
    }

    /**
     * Documents of a domain on the subject, or on the given event (all events when null).
     */
    public List<JoinDoc> domainDocs(String domainName, String baseId) {
        List<JoinDoc> docs = new ArrayList<>();
        if (rootDoc != null && Objects.equals(rootDoc.getDomainName(), domainName)) {
            docs.add(rootDoc);
            return docs;
        }
        List<JoinDoc> rootExts = rootExtDocs.get(domainName);
        if (rootExts != null) {
            docs.addAll(rootExts);
            return docs;
        }
        for (EventDoc e : events) {
            JoinDoc base = e.getBaseDoc();
            if (baseId != null && (base == null || !baseId.equals(base.getBaseId()))) {
                continue;
            }
            if (base != null && Objects.equals(base.getDomainName(), domainName)) {
                docs.add(base);
            } else {
                docs.addAll(e.extDocs(domainName));
            }
        }
        return docs;
    }

    private List<String> domainNames() {
        List<String> names = new ArrayList<>();
        if (rootDoc != null) {
            names.add(rootDoc.getDomainName());
        }
        names.addAll(rootExtDocs.keySet());
        for (EventDoc e : events) {
            if (e.getBaseDoc() != null && !names.contains(e.getBaseDoc().getDomainName())) {
                names.add(e.getBaseDoc().getDomainName());
            }
            for (String dn : e.getExtDocs().keySet()) {
                if (!names.contains(dn)) {
                    names.add(dn);
                }
            }
        }
        return names;
    }

    /**
     * Contents by domain name over the subject and all its events, every domain as a list.
     */
    public Map<String, List<Map<String, Object>>> contentMap() {
        Map<String, List<Map<String, Object>>> map = new LinkedHashMap<>();
        for (String dn : domainNames()) {
            List<Map<String, Object>> contents = new ArrayList<>();
            domainDocs(dn).forEach(d -> contents.add(new LinkedHashMap<>(d.getContent())));
            map.put(dn, contents);
        }
        return map;
    }

    /**
     * Documents by domain name as maps ({@link JoinDoc#toMap()}): the subject document as a map,
     * every other domain as a list over the subject and all its events.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String dn : domainNames()) {
            if (rootDoc != null && Objects.equals(rootDoc.getDomainName(), dn)) {
                map.put(dn, rootDoc.toMap());
            } else {
                List<Map<String, Object>> list = new ArrayList<>();
                domainDocs(dn).forEach(d -> list.add(d.toMap()));
                map.put(dn, list);
            }
        }
        return map;
    }
}
