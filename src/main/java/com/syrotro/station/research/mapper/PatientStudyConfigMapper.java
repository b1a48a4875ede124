/*
 * MyBatis mapper for PatientStudyConfig entities, using only the operations it inherits from
 * EmMapper.
 */
package com.syrotro.station.research.mapper;

import com.syrotro.station.research.model.PatientStudyConfig;

import org.station.core.mysql.mybatis.EmMapper;

public interface PatientStudyConfigMapper extends EmMapper<PatientStudyConfig> {

}
