/*
 * MyBatis mapper for SysHospitalFeature that only inherits the generic EmMapper operations.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysHospitalFeature;

import org.station.core.mysql.mybatis.EmMapper;

public interface SysHospitalFeatureMapper extends EmMapper<SysHospitalFeature> {
}
