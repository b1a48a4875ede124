package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.TerminologyRule;

import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目字段标准化配置规则项 Mapper 接口
 * </p>
 *
 */
public interface TerminologyRuleMapper extends EmMapper<TerminologyRule> {

}
