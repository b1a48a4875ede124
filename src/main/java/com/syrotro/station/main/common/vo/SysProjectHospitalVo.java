/*
 * A project hospital record plus a hospitalName field; the copy constructor fills only the
 * inherited properties.
 */
package com.syrotro.station.main.common.vo;

import com.syrotro.station.main.common.model.SysProjectHospital;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

public class SysProjectHospitalVo extends SysProjectHospital {
	
	@Getter
	@Setter
	private String hospitalName;  //医院名称

	public SysProjectHospitalVo() {
	}

	public SysProjectHospitalVo(SysProjectHospital source) {
		BeanUtils.copyProperties(source, this);
	}
	
}
