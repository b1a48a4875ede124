/*
 * Mapper for ScriptInfo rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.ScriptInfo;

import org.station.core.mysql.mybatis.EmMapper;

public interface ScriptInfoMapper  extends EmMapper<ScriptInfo> {

}
