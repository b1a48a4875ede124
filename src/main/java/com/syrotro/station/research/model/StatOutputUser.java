/*
 * Persistent link between a statistics export configuration and a user, stored per project in
 * research_stat_output_user. Only projectId, configId and userId are columns. The user name and
 * real name are held in memory only and are never stored.
 */
package com.syrotro.station.research.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Getter
@Setter
@Entity
@Table(name = "research_stat_output_user")
@TableComment("用户关联统计导出")
public class StatOutputUser extends BaseDto {

  private static final long serialVersionUID = 1L;

  @IsNotNull
  @Column
  @ColumnType(MySqlTypeConstant.INT)
  @DefaultValue("0")
  @ColumnComment("项目ID")
  @Index
  private Integer projectId;

  @IsNotNull
  @Column
  @ColumnType(MySqlTypeConstant.INT)
  @DefaultValue("0")
  @ColumnComment("关联配置ID")
  private Integer configId;

  /**
   * Besides its own index, userId is part of the composite index config_user over config_id and
   * user_id; those are database column names, not field names.
   */
  @IsNotNull
  @Column
  @ColumnType(MySqlTypeConstant.VARCHAR)
  @ColumnComment("绑定的用户ID")
  @Index(value = "config_user", columns = {"config_id", "user_id"})
  private String userId;

  @Transient private transient String userName;

  @Transient private transient String realName;
}
