/*
 * Registers the research plugin with the station core. plugin() gives its id, display name, order,
 * icon and entry page url. modules() lists the project-level modules plus one admin module, whose
 * code the config controllers reuse in their access-control annotations.
 */
package com.syrotro.station.research;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;
import org.station.core.plugin.Module;
import org.station.core.plugin.Plugin;
import org.station.core.plugin.StationPlugin;

@Component
public class ResearchPlugin implements StationPlugin {

    private static final String PLUGIN_ID = "research";
    public static final String PRJ_MODULE_INDEX = "research_index";
    public static final String PRJ_MODULE_HISTORY = "research_history";
    public static final String PRJ_MODULE_PATIENT = "research_patient";
    public static final String PRJ_MODULE_PROGRESS = "research_progress";
    public static final String PRJ_MODULE_DOCEXP = "research_docexp";
    public static final String PRJ_MODULE_STUDY = "research_study";

    /**
     * Module code shared with the controllers' ActionAccessControl annotations, so changing it
     * changes which admin module guards those endpoints.
     */
    public static final String RESEARCH_ADMIN = "research_admin";

    @Override
    public Plugin plugin() {
        return Plugin.builder()
                .id(PLUGIN_ID)
                .name("科研项目")
                .displayOrder(62)
                .icon("fa fa-graduation-cap")
                .url("/research/index.html")
                .build();
    }

    @Override
    public List<Module.Builder> modules() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove modules; five
        // entries are project modules and the last is the admin one.
        return Arrays.asList(
                Module.project(PRJ_MODULE_INDEX, "数据统计").icon("fa fa-bar-chart-o"),
                Module.project(PRJ_MODULE_HISTORY, "数据检索").icon("fa fa-flask"),
                Module.project(PRJ_MODULE_PROGRESS, "项目进度概览").icon("fa fa-calendar"),
                Module.project(PRJ_MODULE_DOCEXP, "导出记录").icon("fa fa-folder-open"),
                Module.project(PRJ_MODULE_STUDY, "研究组数据").icon("fa fa-table"),

                Module.admin(RESEARCH_ADMIN, "配置管理")
        );
    }

}
