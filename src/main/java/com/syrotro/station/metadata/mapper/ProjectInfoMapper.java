package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ProjectInfo;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目 Mapper 接口
 * </p>
 *
 */
public interface ProjectInfoMapper extends EmMapper<ProjectInfo> {

}
