/*
 * Maps a project row to sys_project with a parent id, type, feature string, title, intro and two
 * image URLs.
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

@Table(name = "sys_project")
@Getter
@Setter
@TableComment("系统项目管理表")
public class SysProject extends BaseDto {

  private static final long serialVersionUID = -8769770341758605908L;

  /**
   * Equals the parentId column default, so a project inserted without a parent stores this value.
   */
  public static final Integer ROOT_PROJECT = 0;

  public static final String FOLLOW_UP_FEATURE = "FOLLOW_UP";

  @Column
  @IsNotNull
  @ColumnComment("父级项目ID")
  @DefaultValue("0")
  private Integer parentId;

  /**
   * Not null with default ALL, so an insert that omits type stores ALL.
   */
  @Column
  @IsNotNull
  @ColumnType(length = 100)
  @ColumnComment("项目类型")
  @DefaultValue("ALL")
  private String type;

  /**
   * Defaults to an empty string, so a project saved without features holds '' rather than NULL.
   */
  @Column
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
  @ColumnComment("特性支持")
  @DefaultValue("")
  private String features;
  
  @Column
  @IsNotNull
  @ColumnType(length = 100)
  @ColumnComment("项目名称")
  private String title;

  @Column
  @ColumnType(length = 1000)
  @ColumnComment("项目介绍")
  private String intro;

  /**
   * Both image URL columns are nullable and limited to 500 characters.
   */
  @Column
  @ColumnType(length = 500)
  @ColumnComment("项目标识")
  private String iconUrl;

  @Column
  @ColumnType(length = 500)
  @ColumnComment("项目LOGO")
  private String logoUrl;
}
