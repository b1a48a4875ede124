/*
 * Names the kinds of script the station works with, in three groups: general functions,
 * per-hospital field scripts, and event or project scripts. The constants have no fields or
 * methods, so only their names and declaration order tell them apart.
 */
package com.syrotro.station.elink.model;

public enum ScriptType {
    /*************************************************************************
     *                              通用脚本
     **************************************************************************/
    /**
     * 自定义函数，针对数据挖掘或分析场景
     */
    COMMON_FUNC,

    /*************************************************************************
     *                              医院字段脚本
     **************************************************************************/
    /**
     * 配置项脚本
     */
    CONFIG_PARAM,

    /**
     * 前置条件
     */
    PRE_SCRIPT,

    /**
     * 字段脚本
     */
    FIELD_SCRIPT,

    /**
     * 计算字段
     */
    DOMAIN_SCRIPT,

    /**
     * 后置条件
     */
    POST_SCRIPT,

    /**
     * 患者转换
     */
    PATIENT_PROCESS,

    /*************************************************************************
     *                              事件项目脚本
     **************************************************************************/
    /**
     * 事件转换
     */
    EVENT_PROCESS,

    /**
     * 默认执行的前处理
     */
    EVENT_PRE_PROCESS,

    /**
     * 事件脚本校验
     */
    EVENT_VALIDATE,

    /**
     * Belongs to the event and project script group declared above it.
     */
    EVENT_TRANSFORM,

    /**
     * 指标转换
     */
    INDEX_TRANSFORM
}
