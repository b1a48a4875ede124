package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ScaleConfig;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 量表配置 Mapper 接口
 * </p>
 *
 */
public interface ScaleConfigMapper extends EmMapper<ScaleConfig> {

}
