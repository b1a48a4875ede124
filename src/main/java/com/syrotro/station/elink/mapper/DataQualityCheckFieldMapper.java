/*
 * Mapper for DataQualityCheckField rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.DataQualityCheckField;

import org.station.core.mysql.mybatis.EmMapper;

public interface DataQualityCheckFieldMapper extends EmMapper<DataQualityCheckField> {
}
