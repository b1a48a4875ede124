package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ProjectEventField;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目事件字段实体 Mapper 接口
 * </p>
 *
 */
public interface ProjectEventFieldMapper extends EmMapper<ProjectEventField> {

}
