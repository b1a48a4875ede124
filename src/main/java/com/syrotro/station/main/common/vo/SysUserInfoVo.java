/*
 * A user view that also carries a list of action codes.
 */
package com.syrotro.station.main.common.vo;

import com.syrotro.station.main.common.model.SysUser;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

public class SysUserInfoVo extends SysUserVo {
	@Getter
	@Setter
	private List<String> actions; /*菜单编码列表*/
	/**
	 * Goes through SysUserVo so the roleId string is split into roleIds first.
	 */
	public SysUserInfoVo(SysUser source) {
		this(new SysUserVo(source));
	}

	public SysUserInfoVo(SysUserVo source) {
		// this() runs first, so roleIds and actions are never null even when the source has no
		// value to copy.
		this();
		BeanUtils.copyProperties(source, this);
	}
	
	public SysUserInfoVo() {
		this.setRoleIds(new ArrayList<>());
		this.actions = new ArrayList<>();
	}
}
