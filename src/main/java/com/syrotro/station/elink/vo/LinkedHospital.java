package com.syrotro.station.elink.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 一个映射配置下被关联的医院（关联父记录的子记录）
 *
 */
@Getter
@Setter
public class LinkedHospital {

    /**
     * 关联记录id
     */
    private Integer id;

    /**
     * 医院id
     */
    private Integer hospitalId;

    /**
     * 医院名
     */
    private String hospitalName;

    /**
     * 当前使用的加工脚本记录id
     */
    private Integer scriptId;

    /**
     * 加工脚本描述
     */
    private String scriptDesc;

    /**
     * 被关联的配置记录ID
     */
    private Integer linkedId;

}
