/*
 * Mapper for database instance records, with only the methods inherited from EmMapper.
 */
package com.syrotro.station.esource.common.mapper;

import com.syrotro.station.esource.common.model.EsourceInstance;

import org.station.core.mysql.mybatis.EmMapper;

public interface EsourceInstanceMapper extends EmMapper<EsourceInstance> {
}
