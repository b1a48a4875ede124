/*
 * Mapper for SourceLoadConfig rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.SourceLoadConfig;

import org.station.core.mysql.mybatis.EmMapper;

public interface SourceLoadConfigMapper extends EmMapper<SourceLoadConfig> {

}
