package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ProjectDomain;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目数据域 Mapper 接口
 * </p>
 *
 */
public interface ProjectDomainMapper extends EmMapper<ProjectDomain> {

}
