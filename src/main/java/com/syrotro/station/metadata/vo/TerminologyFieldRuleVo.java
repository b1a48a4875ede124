/*
 * Extends TerminologyField with rule attributes: origin field ID, calculation level, specific
 * department and preceding units. It also adds metadata-management source, source path, regular
 * expression, classification and remark.
 */
package com.syrotro.station.metadata.vo;

import com.syrotro.station.metadata.model.TerminologyField;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * 字段配置
 * </p>
 */
@Getter
@Setter
public class TerminologyFieldRuleVo extends TerminologyField {

    /**
     * Pins the serialized form's version so that compatible class changes keep stored instances
     * readable.
     */
    private static final long serialVersionUID = 4268463249095471626L;

    /**
     * 原始字段ID
     */
    private Integer originId;

    /**
     * 计算层级
     */
    private String calcLevel;

    /**
     * 针对特殊科室
     */
    private String specific;

    /**
     * 前置单位
     */
    private String preUnits;

    /**
     * 元数据管理-来源
     */
    private String source;

    /**
     * 元数据管理-来源路径
     */
    private String sourceLevel;

    /**
     * 元数据管理-正则表达式
     */
    private String regular;

    /**
     * 元数据管理-分类
     */
    private String classify;

    /**
     * 元数据管理-备注
     */
    private String remark;


}
