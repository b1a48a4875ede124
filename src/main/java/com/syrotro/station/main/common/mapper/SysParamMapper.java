/*
 * MyBatis mapper for SysParam using only EmMapper operations.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysParam;

import org.station.core.mysql.mybatis.EmMapper;

public interface SysParamMapper extends EmMapper<SysParam> {
}
