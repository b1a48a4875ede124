package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ProjectParam;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目参数 Mapper 接口
 * </p>
 *
 */
public interface ProjectParamMapper extends EmMapper<ProjectParam> {

}
