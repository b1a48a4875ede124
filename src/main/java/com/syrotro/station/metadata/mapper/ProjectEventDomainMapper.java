package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ProjectEventDomain;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目事件字段域关联 Mapper 接口
 * </p>
 *
 */
public interface ProjectEventDomainMapper extends EmMapper<ProjectEventDomain> {

}
