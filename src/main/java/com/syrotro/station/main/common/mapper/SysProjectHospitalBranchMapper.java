/*
 * MyBatis mapper for SysProjectHospitalBranch with only inherited EmMapper operations.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysProjectHospitalBranch;

import org.station.core.mysql.mybatis.EmMapper;

public interface SysProjectHospitalBranchMapper extends EmMapper<SysProjectHospitalBranch> {
}
