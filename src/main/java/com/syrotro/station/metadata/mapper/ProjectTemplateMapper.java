package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ProjectTemplate;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目字段模板实体 Mapper 接口
 * </p>
 *
 */
public interface ProjectTemplateMapper extends EmMapper<ProjectTemplate> {

}
