/*
 * Maps a project notice to the sys_notice table. Lombok generates the accessors, and the actable
 * annotations set each column's type, length, nullability and default.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Table(name = "sys_notice")
@Getter
@Setter
@TableComment("项目公告表")
public class SysNotice extends BaseDto {

	private static final long serialVersionUID = -7731601132318622812L;

	@Column
	@IsNotNull
	@ColumnComment("项目ID")
	private Integer projectId;

	@Column
	@IsNotNull
	@DefaultValue("0")
	@ColumnComment("数据域ID")
	private Integer scopeId;

	/**
	 * Backtick-quoted so the generated SQL reads the name as an identifier. A notice saved without
	 * a topic gets NOTIFY.
	 */
	@Column(name = "`topic`")
	@ColumnType(length = 50)
	@ColumnComment("通知公共类型")
	@DefaultValue("NOTIFY")
	private String topic;

	@Column
	@IsNotNull
	@ColumnType(length = 100)
	@ColumnComment("标题")
	private String title;

	@Column
	@ColumnType(length = 50)
	@ColumnComment("发布人")
	private String author;

	/**
	 * Stored as TINYINT with default 0, so a notice inserted without active reads back as false,
	 * unpublished.
	 */
	@Column(name = "`active`")
	@ColumnType(MySqlTypeConstant.TINYINT)
	@DefaultValue("0")
	@ColumnComment("是否发布")
	private Boolean active;

	@Column
	@IsNotNull
	@ColumnType(MySqlTypeConstant.TEXT)
	@ColumnComment("内容")
	private String content;

	/**
	 * Optional free text of up to 1000 characters, unlike content, which is not null and
	 * TEXT-sized.
	 */
	@Column(name = "attachment")
	@ColumnType(value = MySqlTypeConstant.VARCHAR, length = 1000)
	@ColumnComment("附件")
	private String attachment;
}
