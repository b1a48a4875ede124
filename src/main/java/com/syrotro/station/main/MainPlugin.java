/*
 * Registers the top-level plugin with id "main" and its admin-scoped modules for projects,
 * hospitals, users, roles, parameters and operation logs. The public module-id constants are
 * shared: controllers import them to tag their permission-checked actions, as
 * SysHospitalController does with MODULE_MAIN_HOSPITAL. The notice and setting constants are not
 * listed in modules(); their values match the literals that MainProjectPlugin registers as
 * project-scoped modules.
 */
package com.syrotro.station.main;

import static org.station.core.plugin.Module.admin;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;
import org.station.core.plugin.Module.Builder;
import org.station.core.plugin.Plugin;
import org.station.core.plugin.StationPlugin;

@Component
public class MainPlugin implements StationPlugin {
    private static final String PLUGIN_ID = "main";
    public static final String MODULE_MAIN_HOSPITAL = "main_hospital";
    public static final String MODULE_MAIN_PROJECT = "main_project";
    public static final String MODULE_MAIN_ROLE = "main_role";
    public static final String MODULE_MAIN_LOGS = "main_logs";
    public static final String MODULE_MAIN_USER = "main_user";
    public static final String MODULE_MAIN_NOTICE = "main_notice";
    public static final String MODULE_MAIN_SETTING = "main_setting";
    public static final String MODULE_MAIN_PARAM = "main_param";

    @Override
    public Plugin plugin() {
        // Order 10 places this plugin well ahead of the project-level plugin, which uses 10000 and
        // shares the same name, icon and entry URL.
        return Plugin.builder()
                .id(PLUGIN_ID)
                .name("系统管理")
                .displayOrder(10)
                .icon("fa fa-th-large")
                .url("/main/index.html")
                .build();
    }

    @Override
    public List<Builder> modules() {
        // Modules are returned in the order listed, which is not the order the constants are
        // declared in.
        return Arrays.asList(
                admin(MODULE_MAIN_PROJECT,"项目管理"),
                admin(MODULE_MAIN_HOSPITAL,"医院管理"),
                admin(MODULE_MAIN_USER,"用户管理"),
                admin(MODULE_MAIN_ROLE,"角色管理"),
                admin(MODULE_MAIN_PARAM,"系统参数"),
                admin(MODULE_MAIN_LOGS,"操作日志")
        );
    }

}
