/*
 * MyBatis mapper for SysProjectHospitalDept with only inherited EmMapper operations.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysProjectHospitalDept;

import org.station.core.mysql.mybatis.EmMapper;

public interface SysProjectHospitalDeptMapper extends EmMapper<SysProjectHospitalDept> {
}
