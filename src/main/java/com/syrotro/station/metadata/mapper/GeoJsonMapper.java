package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.GeoJson;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 地理信息 Mapper 接口
 * </p>
 *
 */
public interface GeoJsonMapper extends EmMapper<GeoJson> {

}
