/*
 * Describes the elink plugin to the station core: a Spring component that returns the plugin's own
 * metadata and the list of module builders it contributes. The module ids are public constants, so
 * the controllers can name the same strings in their access-control annotations.
 */
package com.syrotro.station.elink;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;
import org.station.core.plugin.Module;
import org.station.core.plugin.Plugin;
import org.station.core.plugin.StationPlugin;

@Component
public class ElinkPlugin implements StationPlugin {

    public static final String PLUGIN_ID = "elink";

    /**
     * Admin-side module ids, each registered through Module.admin in modules().
     */
    public static final String MODULE_ETL = "elink_etl";
    public static final String MODULE_SCRIPTBOX = "elink_scriptbox";
    public static final String MODULE_TASK = "elink_task";
    public static final String MODULE_LOADCONFIG = "elink_loadconfig";

    /**
     * Project-side module ids, each registered through Module.project in modules().
     */
    public static final String PRO_MODULE_INDEX = "elink_index";
    public static final String PRO_MODULE_PATIENT = "elink_patient";
    public static final String PRO_MODULE_HISTORY = "elink_history";
    public static final String PRO_MODULE_QA = "elink_qa";
    public static final String PRO_MODULE_ELOG = "elink_elog";

    @Override
    public Plugin plugin() {
        return Plugin.builder()
                .id(PLUGIN_ID).name("数据处理")
                .displayOrder(50).icon("fa fa-random")
                .url("/elink/index.html").build();
    }

    @Override
    public List<Module.Builder> modules() {
        // Returns unbuilt Module builders in display sequence. The five project modules set
        // explicit icons, while the four admin entries set none.
        return Arrays.asList(
                Module.project(PRO_MODULE_INDEX, "数据概览").icon("fa fa-laptop"),
                Module.project(PRO_MODULE_PATIENT, "患者列表").icon("fa fa-reorder"),
                Module.project(PRO_MODULE_HISTORY, "病史列表").icon("fa fa-reorder"),
                Module.project(PRO_MODULE_QA, "质控任务").icon("fa fa-check-square-o"),
                Module.project(PRO_MODULE_ELOG, "修订日志").icon("fa fa-book"),
                Module.admin(MODULE_ETL, "配置管理"),
                Module.admin(MODULE_SCRIPTBOX, "脚本模板"),
                Module.admin(MODULE_LOADCONFIG, "数据加载配置"),
                Module.admin(MODULE_TASK, "推送任务")
        );
    }

}
