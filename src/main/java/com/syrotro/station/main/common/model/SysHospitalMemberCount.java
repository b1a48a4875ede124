/*
 * Entity for sys_hospital_member_count that keeps one row of counters per region key. The counters
 * are member units, trauma centres and senior trauma centres. Each count is a non-null INT
 * defaulting to 0, so a newly inserted region starts at zero until it is set.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 联盟医院成员计数表
 */
@Getter
@Setter
@Table(name = "sys_hospital_member_count")
@TableComment("联盟医院成员计数表")
public class SysHospitalMemberCount extends BaseDto {

	private static final long serialVersionUID = 1L;

	@Column
	@IsNotNull
	@ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
	@ColumnComment("中国/省/市/区联合键")
	@Unique
	@Index
	private String regionKey;                     //region_key

	/**
	 * The trailing comments give the snake_case column names that these camelCase fields map to.
	 */
	@Column
	@ColumnType(MySqlTypeConstant.INT)
	@IsNotNull
	@DefaultValue("0")
	@ColumnComment("建设单位数量")
	private Integer memberCount;                  //member_count

	@Column
	@ColumnType(MySqlTypeConstant.INT)
	@IsNotNull
	@DefaultValue("0")
	@ColumnComment("创伤中心数量")
	private Integer traumaCount;                  //trauma_count

	@Column
	@ColumnType(MySqlTypeConstant.INT)
	@IsNotNull
	@DefaultValue("0")
	@ColumnComment("高级创伤中心数量")
	private Integer seniorCount;                  //senior_count

}
