// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.plugin;

import lombok.Builder;
import lombok.Getter;

/**
 * A plugin (a part of the program with its menu entry).
 */
@Getter
@Builder
public class Plugin {
    private final String id;
    private final String name;
    private final int displayOrder;
    private final String icon;
    private final String url;
}
