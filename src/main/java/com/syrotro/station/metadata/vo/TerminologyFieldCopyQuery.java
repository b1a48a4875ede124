package com.syrotro.station.metadata.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 字段复制
 */
@Getter
@Setter
public class TerminologyFieldCopyQuery {

    /**
     * 原项目ID
     */
    private Integer spId;

    /**
     * 原分组域配置ID
     */
    private Integer shId;

    /**
     * 目标项目ID
     */
    private Integer tpId;

    /**
     * 目标分组域配置ID
     */
    private Integer thId;

}
