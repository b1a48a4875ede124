/*
 * Entity for sys_hospital that holds a hospital's hierarchy parent, type codes, name, region names
 * and codes, coordinates, service period and feature flags. javax.persistence annotations map the
 * fields to columns. The actable annotations state each column's MySQL type, length, default,
 * non-null constraint and index. Lombok generates the accessors.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 系统医院配置表
 */
@Getter
@Setter
@Table(name = "sys_hospital")
@TableComment("系统医院配置表")
public class SysHospital extends BaseDto {

	private static final long serialVersionUID = 8669738801641603850L;

	@Column
	@IsNotNull
	@ColumnType(MySqlTypeConstant.INT)
	@DefaultValue("0")
	@ColumnComment("父级组织机构ID")
	private Integer pid;

	@Column
	@IsNotNull
	@ColumnType(MySqlTypeConstant.INT)
	@DefaultValue("1")
	@ColumnComment("1 组织机构病区 2 普通医院")
	private Integer stype;

	@Column
	@ColumnType(MySqlTypeConstant.INT)
	@DefaultValue("2")
	@ColumnComment("1急救中心,2普通医院,3测试医院")
	private Integer htype;

	@Column
	@IsNotNull
	@ColumnType(value = MySqlTypeConstant.VARCHAR,length = 100)
	@ColumnComment("医院名称")
	@Index
	private String title;


	@Transient
	public String getHospitalName(){
		return title;
	}

	/* **********扩展字段**************/
	@Column
	@IsNotNull
	@ColumnType(MySqlTypeConstant.INT)
	@DefaultValue("0")
	@ColumnComment("医院级别")
	private Integer hospitalLevel;

	@Column
	@IsNotNull
	@ColumnType(value = MySqlTypeConstant.VARCHAR,length = 100)
	@ColumnComment("所在省")
	private String provName;

	@Column
	@IsNotNull
	@ColumnType(value = MySqlTypeConstant.VARCHAR,length = 100)
	@ColumnComment("所在省编码")
	@Index
	private String provCode;

	@Column
	@IsNotNull
	@ColumnType(value = MySqlTypeConstant.VARCHAR,length = 100)
	@ColumnComment("所在市")
	private String cityName;
	@Column
	@IsNotNull
	@ColumnType(value = MySqlTypeConstant.VARCHAR,length = 100)
	@ColumnComment("所在市编码")
	@Index
	private String cityCode;

	@Column
	@IsNotNull
	@ColumnType(value = MySqlTypeConstant.VARCHAR,length = 100)
	@ColumnComment("所在区")
	private String areaName;

	@Column
	@IsNotNull
	@ColumnType(value = MySqlTypeConstant.VARCHAR,length = 100)
	@ColumnComment("所在区编码")
	@Index
	private String areaCode;

	/**
	 * Coordinates are stored as VARCHAR(200) text, not numbers, so callers must parse them.
	 */
	@Column(name = "`lng`")
	@ColumnType(value = MySqlTypeConstant.VARCHAR,length = 200)
	@ColumnComment("经度")
	private String lng;

	@Column(name = "`lat`")
	@ColumnType(value = MySqlTypeConstant.VARCHAR,length = 200)
	@ColumnComment("纬度")
	private String lat;

	@Column
	@ColumnType(MySqlTypeConstant.DATETIME)
	@ColumnComment("开通时间")
	private Date serviceStartTime;

	@Column
	@ColumnType(MySqlTypeConstant.DATETIME)
	@ColumnComment("结束时间")
	private Date serviceEndTime;

	/**
	 * Boolean stored as TINYINT, defaulting to 0 (false). Lombok names the wrapper-typed accessors
	 * getIsTest and setIsTest.
	 */
	@Column(name = "`is_test`")
	@ColumnType(MySqlTypeConstant.TINYINT)
	@IsNotNull
	@DefaultValue("0")
	@ColumnComment("是否测试医院")
	private Boolean isTest;


	@Column
	@ColumnType(MySqlTypeConstant.TINYINT)
	@IsNotNull
	@DefaultValue("0")
	@ColumnComment("是否启用新版产品2.0")
	private Boolean productNgEnabled;

	/**
	 * Lombok derives getProductSecEnabled and setProductSecEnabled from this capitalized field
	 * name.
	 */
	@Column
	@ColumnType(MySqlTypeConstant.TINYINT)
	@IsNotNull
	@DefaultValue("0")
	@ColumnComment("是否开通产品2")
	private Boolean ProductSecEnabled;
}
