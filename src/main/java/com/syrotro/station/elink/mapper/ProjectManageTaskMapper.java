/*
 * Mapper for ProjectManageTask rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.ProjectManageTask;

import org.station.core.mysql.mybatis.EmMapper;

public interface ProjectManageTaskMapper extends EmMapper<ProjectManageTask> {

}
