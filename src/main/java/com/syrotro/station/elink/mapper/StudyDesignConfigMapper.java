/*
 * Mapper for StudyDesignConfig rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.StudyDesignConfig;

import org.station.core.mysql.mybatis.EmMapper;

public interface StudyDesignConfigMapper extends EmMapper<StudyDesignConfig> {

}
