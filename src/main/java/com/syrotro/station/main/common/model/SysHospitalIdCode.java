/*
 * Entity for sys_hospital_id_code_rel, linking hospital codes to hospital ids. hospitalCode
 * carries @Id, so each code maps to exactly one row, while one hospital id may appear under
 * several codes. Unlike the other hospital entities, it extends no base class.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 医院ID & 医院编码称关系
 */
@Getter
@Setter
@Table(name = "sys_hospital_id_code_rel")
public class SysHospitalIdCode {

	@Column
	@IsNotNull
	@ColumnType(MySqlTypeConstant.INT)
	@DefaultValue("0")
	@ColumnComment("医院ID")
	private Integer hospitalId;

	/**
	 * Nullable VARCHAR with no length set. Because it is stored on this row, it is not derived
	 * from sys_hospital.
	 */
	@Column
	@ColumnType(MySqlTypeConstant.VARCHAR)
	@ColumnComment("医院名称")
	private String hospitalName;

	@Id
	@Column
	@IsNotNull
	@ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
	@ColumnComment("医院编码")
	private String hospitalCode;

}
