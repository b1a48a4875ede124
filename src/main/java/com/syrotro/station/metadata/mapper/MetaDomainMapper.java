package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.MetaDomain;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 数据域 Mapper 接口
 * </p>
 *
 */
public interface MetaDomainMapper extends EmMapper<MetaDomain> {

}
