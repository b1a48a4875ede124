/*
 * Declares the station plugin for metadata design, which Spring picks up as a component: plugin()
 * supplies the menu entry and front-end url, and modules() supplies the five admin modules. The
 * module ids are public so that other code can name them in permission checks.
 */
package com.syrotro.station.metadata;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;
import org.station.core.plugin.Module;
import org.station.core.plugin.Plugin;
import org.station.core.plugin.StationPlugin;

@Component
public class MetadataPlugin implements StationPlugin {

    /**
     * Kept private; only plugin() reads it.
     */
    private static final String PLUGIN_ID = "metadata";

    public static final String MODULE_PROJECT = "metadata_project";

    public static final String MODULE_DOMAIN = "metadata_domain";

    public static final String MODULE_FIELD = "metadata_field";

    /**
     * The China dictionary create endpoint names this id as the module of its access control, so
     * renaming it changes that permission.
     */
    public static final String MODULE_DICT = "metadata_dict";

    public static final String MODULE_TERMINOLOGY = "metadata_terminology";

    @Override
    public Plugin plugin() {
        // The id and url fix where the plugin's front-end is served from; displayOrder 30 places
        // it among the other plugins.
        return Plugin.builder().id(PLUGIN_ID)
                .name("项目设计").displayOrder(30).icon("fa fa-cubes")
                .url("/metadata/index.html")
                .build();
    }

    @Override
    public List<Module.Builder> modules() {
        // The modules are registered in this order.
        return Arrays.asList(
                Module.admin(MODULE_PROJECT, "结构设计"),
                Module.admin(MODULE_DOMAIN, "分组模板"),
                Module.admin(MODULE_FIELD, "字段模板"),
                Module.admin(MODULE_DICT, "字典管理"),
                Module.admin(MODULE_TERMINOLOGY, "项目术语")
        );
    }

}
