/*
 * Gives SysUserExtend entities the generic EmMapper operations and declares no queries of its own.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysUserExtend;

import org.station.core.mysql.mybatis.EmMapper;

public interface SysUserExtendMapper extends EmMapper<SysUserExtend> {

}
