/*
 * Mapper for MappingFilter rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.MappingFilter;

import org.station.core.mysql.mybatis.EmMapper;

public interface MappingFilterMapper extends EmMapper<MappingFilter> {


}
