/*
 * Maps a named configuration parameter to sys_param. Name, code and value default to an empty
 * string, so an insert missing one of them stores '' rather than NULL.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 参数管理
 *
 */
@Getter
@Setter
@Table(name = "sys_param")
public class SysParam extends BaseDto {

  @Column(name = "`name`")
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
  @ColumnComment("参数名称")
  @DefaultValue("")
  private String name;

  /**
   * Indexed on its own, so queries that filter by code can use the index. Code is not declared
   * unique, so duplicate codes are possible.
   */
  @Column(name = "`code`")
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
  @ColumnComment("参数编码")
  @DefaultValue("")
  @Index
  private String code;

  /**
   * Backtick-quoted like name and code, since VALUE is a MySQL keyword. Holds up to 5000
   * characters.
   */
  @Column(name = "`value`")
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 5000)
  @ColumnComment("参数值")
  @DefaultValue("")
  private String value;

  @Column
  @ColumnType(MySqlTypeConstant.INT)
  @ColumnComment("排序值")
  @DefaultValue("1")
  private Integer position;

  @Column
  @ColumnType(MySqlTypeConstant.VARCHAR)
  @ColumnComment("参数值")
  private String remark;

}
