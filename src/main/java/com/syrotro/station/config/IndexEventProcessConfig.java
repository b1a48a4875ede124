/*
 * Describes one processing step tied to index events: its open API and processor settings, its
 * target, and run options with the defaults shown.
 */
package com.syrotro.station.config;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.MapUtils;

@Getter
@Setter
public class IndexEventProcessConfig {
    private Map<String, Object> openApi;
    /**
     * 处理器配置
     */
    private Map<String, Object> config;
    /**
     * 处理器目标
     */
    private String processTarget;
    /**
     * 绑定的数据索引事件
     */
    private List<String> events;
    /**
     * 是否处理所有的数据文件
     */
    private Boolean processAllDocs = false;
    /**
     * 是否处理完成后保存结果
     */
    private Boolean processDataSave =false;
    /**
     * 处理完成后需要等待的秒数
     */
    private Integer processDocSleepSeconds = 3;
    /**
     * 是否从第一个处理到最后一个 asc--true, desc--false/null
     */
    private Boolean processStartToEnd = true;

    /**
     * Reads "auto_up" from config; a missing map or key gives false, and MapUtils also treats a
     * "true" string or a non-zero number as true.
     */
    public Boolean getAutoUp(){
        return MapUtils.getBoolean(config, "auto_up",false);
    }
}
