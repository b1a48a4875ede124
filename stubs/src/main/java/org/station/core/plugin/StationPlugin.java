// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.plugin;

import java.util.List;

/**
 * A plugin bean: its description and its modules. StationPluginContext collects them.
 */
public interface StationPlugin {
    Plugin plugin();

    List<Module.Builder> modules();
}
