// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search.dsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A group of conditions joined by logic ("and", the default, or "or"): its items and nested
 * groups. Saved as a query template or a search form.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchQuery {

    private String label;

    private String logic;

    private List<SearchItem> items;

    private List<SearchQuery> groups;

    public boolean orLogic() {
        return "or".equalsIgnoreCase(logic);
    }

    /**
     * Every item of the group and of its nested groups.
     */
    public List<SearchItem> allItems() {
        List<SearchItem> all = new ArrayList<>();
        if (items != null) {
            all.addAll(items);
        }
        if (groups != null) {
            for (SearchQuery group : groups) {
                if (group != null) {
                    all.addAll(group.allItems());
                }
            }
        }
        return all;
    }
}
