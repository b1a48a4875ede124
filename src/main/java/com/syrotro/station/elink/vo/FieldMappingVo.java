/*
 * Field mapping carrying its processing script's source text, letting ScriptBodyHolder.withScript
 * act on it when present.
 */
package com.syrotro.station.elink.vo;

import com.syrotro.station.elink.model.FieldMapping;

import lombok.Getter;
import lombok.Setter;

/**
 * 字段映射视图模型
 *
 */
@Getter
@Setter
public class FieldMappingVo extends FieldMapping implements ScriptBodyHolder {
	private static final long serialVersionUID = -269612690534937819L;

	private String scriptBody;

}
