/*
 * MyBatis mapper for QueryTemplate entities, using only operations inherited from EmMapper.
 */
package com.syrotro.station.research.mapper;

import com.syrotro.station.research.model.QueryTemplate;

import org.station.core.mysql.mybatis.EmMapper;

public interface QueryTemplateMapper extends EmMapper<QueryTemplate> {
}
