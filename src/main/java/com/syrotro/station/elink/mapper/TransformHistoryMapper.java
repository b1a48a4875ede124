/*
 * Mapper for TransformHistory rows; it adds nothing to the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.TransformHistory;

import org.station.core.mysql.mybatis.EmMapper;

public interface TransformHistoryMapper extends EmMapper<TransformHistory> {

}
