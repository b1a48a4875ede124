/*
 * MyBatis mapper storing LogApi records through inherited EmMapper operations.
 */
package com.syrotro.station.main.common.mapper;

import org.station.core.log.LogApi;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysLogApiMapper extends EmMapper<LogApi> {
}
