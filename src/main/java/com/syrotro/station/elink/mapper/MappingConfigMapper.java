/*
 * Mapper for MappingConfig rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.MappingConfig;

import org.station.core.mysql.mybatis.EmMapper;

public interface MappingConfigMapper extends EmMapper<MappingConfig> {


}
