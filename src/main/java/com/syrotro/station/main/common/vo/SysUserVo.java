/*
 * A user view with roleIds split out of roleId and an old-password field for password changes.
 */
package com.syrotro.station.main.common.vo;

import com.syrotro.station.main.common.model.SysUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

public class SysUserVo extends SysUser {

	@Getter
	@Setter
	private List<String> roleIds = new ArrayList<>(); /*选择的角色ID*/

	@Getter
	@Setter
	private String passwordOld; /*用户旧的密码*/

	/**
	 * this() blanks the password and salt, and copyProperties then overwrites them with the source
	 * values. A roleId of "1,,3" gives [1, 3], and a null roleId becomes "", whose single empty
	 * part is filtered out, leaving an empty list.
	 */
	public SysUserVo(SysUser source) {
		this();
		String[] arr = StringUtils.defaultString(source.getRoleId()).split(",");
		roleIds = Arrays.stream(arr).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		BeanUtils.copyProperties(source, this);
	}

	public SysUserVo() {
		this.setPassword("");
		this.setSalt("");
	}

}
