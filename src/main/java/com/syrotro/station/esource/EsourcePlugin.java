/*
 * Describes the esource plugin to the station core: plugin() gives its id, display order, icon and
 * entry page, and modules() lists three admin modules keyed by the constants below. The same
 * constants serve as permission and module keys in the controllers' ActionAccessControl
 * annotations.
 */
package com.syrotro.station.esource;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;
import org.station.core.plugin.Module;
import org.station.core.plugin.Module.Builder;
import org.station.core.plugin.Plugin;
import org.station.core.plugin.StationPlugin;

@Component
public class EsourcePlugin implements StationPlugin {

    /**
     * Plugin id; each module key below starts with it followed by an underscore.
     */
    public static final String MODULE_ESOURCE = "esource";
    public static final String MODULE_ESOURCE_INSTANCE = "esource_instance";
    public static final String MODULE_ESOURCE_HOSPITAL_DB = "esource_hospitalDb";
    public static final String MODULE_ESOURCE_EMR = "esource_emrDb";

    @Override
    public Plugin plugin() {
        return Plugin.builder()
            .id(MODULE_ESOURCE)
            .name("数据仓库")
            .displayOrder(50)
            .icon("fa fa-table")
            .url("/esource/index.html")
            .build();
    }

    @Override
    public List<Builder> modules() {
        return Arrays.asList(
            Module.admin(MODULE_ESOURCE_INSTANCE, "实例管理"),
            Module.admin(MODULE_ESOURCE_EMR, "仓库管理"),
            Module.admin(MODULE_ESOURCE_HOSPITAL_DB, "医院仓库")
        );
    }
}
