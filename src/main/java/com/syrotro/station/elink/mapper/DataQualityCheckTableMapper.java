/*
 * Mapper for DataQualityCheckTable rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.DataQualityCheckTable;

import org.station.core.mysql.mybatis.EmMapper;

public interface DataQualityCheckTableMapper extends EmMapper<DataQualityCheckTable> {
}
