/*
 * Registers a second plugin, id "main_project", that exposes the notice and project-setting
 * modules at project scope instead of admin scope. It reuses the display name, icon and entry page
 * of the "main" plugin, and is told apart from it only by its id, its modules and its much larger
 * display order.
 */
package com.syrotro.station.main;

import static org.station.core.plugin.Module.project;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;
import org.station.core.plugin.Module.Builder;
import org.station.core.plugin.Plugin;
import org.station.core.plugin.StationPlugin;

/**
 * 项目级的系统管理插件，提供通知公告和项目设置模块
 */
@Component
public class MainProjectPlugin implements StationPlugin {
    private static final String PLUGIN_ID = "main_project";

    @Override
    public Plugin plugin() {
        return Plugin.builder()
                .id(PLUGIN_ID)
                .name("系统管理")
                .displayOrder(10000)
                .icon("fa fa-th-large")
                .url("/main/index.html")
                .build();
    }

    @Override
    public List<Builder> modules() {
        // The module ids are literals, equal in value to MODULE_MAIN_NOTICE and
        // MODULE_MAIN_SETTING in MainPlugin, so a change to either side must be mirrored in the
        // other.
        return Arrays.asList(
                project("main_notice","通知公告").icon("fa fa-bullhorn"),
                project("main_setting","项目设置").icon("fa fa-gear")
        );
    }
}
