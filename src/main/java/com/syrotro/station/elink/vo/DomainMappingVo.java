/*
 * Domain mapping that also carries its script source text, so ScriptBodyHolder.withScript can act
 * on it.
 */
package com.syrotro.station.elink.vo;

import com.syrotro.station.elink.model.DomainMapping;

import lombok.Getter;
import lombok.Setter;

/**
 * 领域映射视图对象
 *
 */
@Getter
@Setter
public class DomainMappingVo extends DomainMapping implements ScriptBodyHolder {
	private static final long serialVersionUID = 1199319010195438251L;

	private String scriptBody;

}
