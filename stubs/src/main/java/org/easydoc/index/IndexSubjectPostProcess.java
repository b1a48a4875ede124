// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.document.SubjectPack;

/**
 * Post-process of a subject's documents. Its source holds the subject document's content under
 * the subject domain and, for every other included domain, the list of contents over the subject
 * and all its events.
 */
public interface IndexSubjectPostProcess extends IndexPostProcess {

    default Map<String, Object> doProcess(IndexDefinition definition, SubjectPack pack) {
        Set<String> includes = includes();
        Map<String, Object> source = new LinkedHashMap<>();
        for (DomainInfo domain : definition.getDomains()) {
            String dn = domain.getName();
            if (includes != null && !includes.isEmpty() && !includes.contains(dn)) {
                continue;
            }
            if (domain.typeOfRoot()) {
                if (pack.getRootDoc() != null) {
                    source.put(dn, new LinkedHashMap<>(pack.getRootDoc().getContent()));
                }
            } else {
                List<Map<String, Object>> contents = new ArrayList<>();
                for (JoinDoc d : pack.domainDocs(dn)) {
                    contents.add(new LinkedHashMap<>(d.getContent()));
                }
                source.put(dn, contents);
            }
        }
        return doProcess(definition, source);
    }
}
