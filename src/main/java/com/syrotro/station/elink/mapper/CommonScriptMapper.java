/*
 * Mapper for CommonScript rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.CommonScript;

import org.station.core.mysql.mybatis.EmMapper;

public interface CommonScriptMapper extends EmMapper<CommonScript> {
}
