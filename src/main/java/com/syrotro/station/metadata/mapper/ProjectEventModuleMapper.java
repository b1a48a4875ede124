package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ProjectEventModule;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目事件模块关联 Mapper 接口
 * </p>
 *
 */
public interface ProjectEventModuleMapper extends EmMapper<ProjectEventModule> {

}
