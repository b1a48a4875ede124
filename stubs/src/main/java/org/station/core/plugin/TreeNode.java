// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.plugin;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A node of the plugin / module / action tree.
 */
@Getter
@Setter
public class TreeNode {
    private String id;
    private String name;
    /** "plugin", "module" or "action". */
    private String type;
    private String icon;
    private String url;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id, String name, String type, String icon, String url) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.icon = icon;
        this.url = url;
    }
}
