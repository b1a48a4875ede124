/*
 * Mapper for DataQualityCheckTask rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.DataQualityCheckTask;

import org.station.core.mysql.mybatis.EmMapper;

public interface DataQualityCheckTaskMapper extends EmMapper<DataQualityCheckTask> {
}
