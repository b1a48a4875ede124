/*
 * MyBatis mapper for OutputConfig entities, using only operations inherited from EmMapper.
 */
package com.syrotro.station.research.mapper;

import com.syrotro.station.research.model.OutputConfig;

import org.station.core.mysql.mybatis.EmMapper;

public interface OutputConfigMapper extends EmMapper<OutputConfig> {
}
