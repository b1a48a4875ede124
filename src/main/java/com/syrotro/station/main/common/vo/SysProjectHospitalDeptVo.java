/*
 * A hospital department record with an extra hospitalName field, which the source-copying
 * constructor leaves null.
 */
package com.syrotro.station.main.common.vo;

import com.syrotro.station.main.common.model.SysProjectHospitalDept;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

public class SysProjectHospitalDeptVo extends SysProjectHospitalDept {

	@Getter
	@Setter
	private String hospitalName; //机构名称
	
	
	public SysProjectHospitalDeptVo(SysProjectHospitalDept source) {
		BeanUtils.copyProperties(source, this);
	}

	public SysProjectHospitalDeptVo() {
	}
}
