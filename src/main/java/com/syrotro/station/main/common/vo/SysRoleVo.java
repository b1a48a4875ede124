/*
 * Adds list views of the role's comma-separated plugin, module and action ID strings.
 */
package com.syrotro.station.main.common.vo;

import com.syrotro.station.main.common.model.SysRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

public class SysRoleVo extends SysRole {
	
    /**
     * 插件link
     */
	public List<String> getPluginIdList() {
		// A null or empty string returns a new, growable empty list.
		List<String> list = new ArrayList<>();
		if( StringUtils.isEmpty(this.getPlugins()) ) {
			return list;
		}
		// split skips empty parts, so "a,,b" gives [a, b]; the list from Arrays.asList is
		// fixed-size, unlike the empty case.
		list = Arrays.asList(StringUtils.split(this.getPlugins(), ","));
		return list;
	}
	
	/**
	 * 模块link
	 */
	public List<String> getModuleIdList(){
		List<String> list = new ArrayList<>();
		if( StringUtils.isEmpty(this.getModules()) ) {
			return list;
		}
		// Same splitting rule as the plugin list, for example "m1,m2" gives [m1, m2].
		list = Arrays.asList(StringUtils.split(this.getModules(), ","));
		return list;
	}
	
	/**
	 * 动作link
	 */
	public List<String> getActionIdList(){
		List<String> list = new ArrayList<>();
		if( StringUtils.isEmpty(this.getActions()) ) {
			return list;
		}
		// Same splitting rule for the actions string.
		list = Arrays.asList(StringUtils.split(this.getActions(), ","));
		return list;
	}

	public SysRoleVo(SysRole source) {
		BeanUtils.copyProperties(source, this);
	}
	
	public SysRoleVo() {

	}
}
