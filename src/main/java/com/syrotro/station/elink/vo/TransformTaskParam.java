/*
 * Request parameters naming a configuration, task and target database, plus a push limit and start
 * and end values.
 */
package com.syrotro.station.elink.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 调度平台参数
 *
 */
@Getter
@Setter
public class TransformTaskParam {

    /**
     * 配置ID
     */
    private Integer configId;

    /**
     * 任务名
     */
    private String taskName;

    /**
     * 数据库名称
     */
    private String dbName;

    /**
     * 数据库主机
     */
    private String dbHost;

    /**
     * 数据库端口
     */
    private String dbPort;

    /**
     * 推送数量，取值0到300，超出范围或未设置时为300
     */
    private Integer totalLimit;

    /**
     * 起始值
     */
    private Long startValue;

    /**
     * 结束值
     */
    private Long endValue;

    /**
     * Null, negative or above-300 values all read as 300; e.g. 500 returns 300, while 0 returns 0.
     */
    public Integer getTotalLimit() {
        return totalLimit != null && totalLimit >= 0 && totalLimit <= 300 ? totalLimit : 300;
    }

    public String emrDbName() {
        return dbName;
    }

}
