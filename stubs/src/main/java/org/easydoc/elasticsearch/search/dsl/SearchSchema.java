// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.easydoc.index.internal.DomainDataType;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.FieldInfo;

/**
 * What the search form offers in a project: its events and, per module, the domains and fields to
 * search (with their autocomplete).
 */
@Getter
@AllArgsConstructor
public class SearchSchema {

    private final Integer projectId;

    private final List<Event> events;

    private final List<Module> modules;

    public record Event(Integer id, String name) {
    }

    public record Module(String name, String style, List<DomainField> domains) {
    }

    public record DomainField(Domain domain, List<Field> fields) {
    }

    /**
     * eventId is set for the domains of one event in a schema of several events.
     */
    public record Domain(Integer eventId, String name, String label, Short type, DomainDataType dataType) {
    }

    public record Field(String name, String label, FieldDataType dataType, FieldSearchOption option) {
    }

    public static Domain domain(Integer eventId, DomainInfo domain) {
        return new Domain(eventId, domain.getName(), domain.getLabel(), domain.getType(), domain.getDataType());
    }

    public static Field field(FieldInfo field, FieldSearchOption option) {
        return new Field(field.getName(), field.getLabel(), field.getDataType(), option);
    }
}
