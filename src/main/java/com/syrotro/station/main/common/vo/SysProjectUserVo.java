/*
 * A project membership plus user account and department fields for display or editing.
 */
package com.syrotro.station.main.common.vo;

import com.syrotro.station.main.common.model.SysProjectUser;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

public class SysProjectUserVo extends SysProjectUser {
	
	private static final long serialVersionUID = 1L;

	@Getter
	@Setter
	private String realName; //姓名
	
	@Getter
	@Setter
    private String userName; //用户名

	@Getter
	@Setter
	private String jobName;  //岗位名称

	@Getter
	@Setter
	private String phone;  //电话号码
	
	@Getter
	@Setter
	private String password; //密码

	@Getter
	@Setter
	private Integer userStatus; //用户状态:1-启用,0-禁用
	
	@Getter
	@Setter
    private String deptName;  //科室名称
	
	@Getter
	@Setter
    private String branchName; //分院名称

    /**
     * Copies only the properties the source exposes; the extra fields that SysProjectUser lacks
     * keep their null defaults until set.
     */
    public SysProjectUserVo(SysProjectUser source) {
        BeanUtils.copyProperties(source, this);
    }

	public SysProjectUserVo() {
	}
}
