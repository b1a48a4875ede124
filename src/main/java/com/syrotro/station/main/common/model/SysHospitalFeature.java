/*
 * Entity for sys_hospital_feature in which each row attaches one integer feature number to one
 * hospital id. A hospital with several features therefore has several rows. It extends BaseIdDto,
 * and Lombok generates the accessors.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseIdDto;

/**
 * 系统医院特性表
 */
@Getter
@Setter
@Table(name = "sys_hospital_feature")
@TableComment("系统医院配置表")
public class SysHospitalFeature extends BaseIdDto {

	private static final long serialVersionUID = 1L;

	@Column
	@IsNotNull
	@ColumnType(MySqlTypeConstant.INT)
	@ColumnComment("医院ID")
	private Integer hospitalId;

	/**
	 * Non-null with no default, so every insert must supply a value.
	 */
	@Column(name = "`feature`")
	@IsNotNull
	@ColumnType(MySqlTypeConstant.INT)
	@ColumnComment("特性编号")
	private Integer feature;

}
