package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ChinaDic;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 中国省市区字典 Mapper
 * </p>
 *
 */
public interface ChinaDicMapper extends EmMapper<ChinaDic> {

}
