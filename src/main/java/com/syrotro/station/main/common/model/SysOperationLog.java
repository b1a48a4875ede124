/*
 * Maps one business operation record to sys_operation_log: who acted, on what target, in which
 * project, whom it affected, and when. Lombok supplies the accessors and the actable annotations
 * fix column types and lengths. Every column declared here is nullable, since none carries
 * @IsNotNull.
 */
package com.syrotro.station.main.common.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNativeDefValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 业务操作日志
 *
 */
@Table(name = "sys_operation_log")
@Getter
@Setter
@TableComment("操作日志")
public class SysOperationLog extends BaseDto {

  private static final long serialVersionUID = 3738600180926102239L;

  @Column
  @ColumnComment("具体的操作")
  @ColumnType(length = 150)
  private String operation;

  @Column
  @ColumnComment("操作的目标对象")
  @ColumnType(MySqlTypeConstant.TEXT)
  private String operateTarget;

  /**
   * Ids here, like actorId and affectedUserId, are strings of at most 40 characters, while
   * projectId is an Integer.
   */
  @Column
  @ColumnComment("关联模块具体对象ID")
  @ColumnType(length = 40)
  private String targetId;

  @Column
  @ColumnComment("目标对象备注")
  @ColumnType(length = 200)
  private String targetTitle;

  @Column
  @ColumnComment("项目ID，用来聚合项目相关的记录")
  private Integer projectId;

  @Column
  @ColumnComment("发生日期")
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
  @ColumnType(MySqlTypeConstant.TIMESTAMP)
  @DefaultValue("CURRENT_TIMESTAMP")
  @IsNativeDefValue
  private Date actedAt;

  @Column
  @ColumnComment("用户名")
  @ColumnType(length = 100)
  private String actor;

  @Column
  @ColumnComment("用户ID")
  @ColumnType(length = 40)
  private String actorId;

  @Column
  @ColumnComment("受影响的用户名")
  @ColumnType(length = 100)
  private String affectedUser;

  @Column
  @ColumnComment("受影响的用户ID")
  @ColumnType(length = 40)
  private String affectedUserId;

  @Column
  @ColumnComment("备注说明")
  @ColumnType(length = 500)
  private String comment;

}
