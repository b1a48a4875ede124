package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ProjectEventInfo;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目事件 Mapper 接口
 * </p>
 *
 */
public interface ProjectEventInfoMapper extends EmMapper<ProjectEventInfo> {

}
