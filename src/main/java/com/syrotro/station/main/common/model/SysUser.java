/*
 * Maps the sys_user account table: each @Column field becomes a column whose length, nullability,
 * uniqueness and default are set by the table annotations, and Lombok generates the accessors.
 * SysUserVo and SysUserInfoVo build on this class, splitting roleId into a list and adding
 * form-only fields.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseEntity;

/**
 * 系统用户账户表
 */
@TableComment("系统用户账户表")
@Table(name = "sys_user")
public class SysUser extends BaseEntity {
	private static final long serialVersionUID = -3930852104369722011L;

	/**
	 * The unique constraint named user_name makes the database reject a second row with the same
	 * account name.
	 */
	@Column
	@ColumnComment("账号")
	@ColumnType(length = 100)
	@Unique("user_name") /*设置列：不允许重复*/
	@Getter
	@Setter
	private String userName; /*账户*/

	/**
	 * Required column, stored next to the equally required salt.
	 */
	@Column
	@ColumnType(length = 100)
	@IsNotNull
	@Getter
	@Setter
	private String password; /*登录密码*/

	@Column
	@ColumnComment("工号")
	@ColumnType(length = 100)
	@Getter
	@Setter
	private String jobNumber; /*工号*/

	@Column
	@ColumnType(length = 50)
	@ColumnComment("拼音缩写")
	@Getter
	@Setter
	private String firstPinyinChar; /*姓名拼音缩写*/

	@Column
	@ColumnType(length = 100)
	@ColumnComment("姓名")
	@IsNotNull
	@Getter
	@Setter
	private String realName; /*姓名*/

	@Column
	@ColumnType(length = 50)
	@ColumnComment("部门")
	@Getter
	@Setter
	private String deptName; /*部门*/

	@Column
	@ColumnType(length = 50)
	@ColumnComment("岗位")
	@Getter
	@Setter
	private String jobName; /*岗位*/

	@Column
	@ColumnType(length = 50)
	@ColumnComment("专业")
	@Getter
	@Setter
	private String speciality; /*专业*/

	@Column
	@ColumnType(length = 50)
	@ColumnComment("电话")
	@Getter
	@Setter
	private String phone; /*电话*/

	@Column
	@ColumnType(length = 50)
	@ColumnComment("邮箱")
	@Getter
	@Setter
	private String email; /*邮箱*/

	/**
	 * Holds several role IDs as one comma-separated string, for example "1,3"; SysUserVo splits it
	 * into roleIds.
	 */
	@Column
	@ColumnComment("角色ID")
	@ColumnType(length = 255)
	@Getter
	@Setter
	private String roleId; /*角色ID*/

	@Column
	@ColumnType(length = 50)
	@IsNotNull
	@ColumnComment("Hash Salt")
	@Getter
	@Setter
	private String salt; /*Hash Salt*/

	/**
	 * Defaults to 0 and fits in a one-digit column.
	 */
	@Column
	@DefaultValue("0")
	@ColumnType(length = 1)
	@IsNotNull
	@ColumnComment("用户类型")
	@Getter
	@Setter
	private Integer userType; /*用户类型*/

	/**
	 * Defaults to 1, so a new row starts enabled unless set otherwise, matching USER_STATUS_OPEN
	 * below.
	 */
	@Column
	@DefaultValue("1")
	@ColumnType(length = 1)
	@IsNotNull
	@ColumnComment("用户状态")
	@Getter
	@Setter
	private Integer userStatus; /*用户状态:1-启用,0-禁用*/

	/**
	 * These match the two userStatus values: 1 is enabled and 0 is disabled.
	 */
	public static Integer USER_STATUS_OPEN = 1;
	public static Integer USER_STATUS_LOCK = 0;

}
