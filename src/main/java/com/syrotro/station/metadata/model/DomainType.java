/*
 * Enumerates four data set kinds with short codes 1, 2, 4 and 8, each a separate bit, so a sum
 * like 1 + 4 = 5 is unambiguous.
 */
package com.syrotro.station.metadata.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * <h1>数据集类型</h1>
 */
@Getter
@AllArgsConstructor
public enum DomainType {
    /**
     * 患者基础数据
     */
    PATIENT((short) 1),

    /**
     * 患者基础数据扩展信息
     */
    PATIENT_EXT((short) 2),

    /**
     * 患者医疗数据
     */
    MH((short) 4),

    /**
     * 患者医疗数据扩展信息
     */
    MH_EXT((short) 8);

    private final short code;
}
