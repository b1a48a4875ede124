package com.syrotro.station.research.output.task;

/**
 * 支持的导出类型
 *
 */
public enum OutputType {

    /**
     * 历史数据
     */
    history,

    /**
     * 导出患者档案
     */
    patient,

    /**
     * 患者统计导出
     */
    patstat,

    /**
     * 随访研究
     */
    study,

    /**
     * 受试者登记
     */
    subject
}
