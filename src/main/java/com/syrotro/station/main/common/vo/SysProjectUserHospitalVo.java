/*
 * A user-hospital row plus display names and a main-hospital flag; NON_NULL leaves null fields out
 * of the JSON.
 */
package com.syrotro.station.main.common.vo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.syrotro.station.main.common.model.SysProjectUserHospital;

import lombok.Getter;
import lombok.Setter;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SysProjectUserHospitalVo extends SysProjectUserHospital {

	private static final long serialVersionUID = 562609267046056568L;
	
	@Getter
	@Setter
	private String realName; //姓名
	
	@Getter
	@Setter
	private String userName; //用户名
	
	@Getter
	@Setter
	private String hospitalName; //医院名称
	
	/**
	 * Leaving this null removes the key from the JSON.
	 */
	@Getter
	@Setter
	private Boolean mainHospital; //是否为用户主属医院
}
