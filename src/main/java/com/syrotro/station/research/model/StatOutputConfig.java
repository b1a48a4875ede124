/*
 * Persistent record of a statistics export configuration, mapped to table
 * research_stat_output_config. The actable annotations also give the column types, NOT NULL flags,
 * defaults and the index from which that table is built. Each config belongs to a project and an
 * event, and stores a name, a remark, a JSON configuration string and a Groovy script body as free
 * text.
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

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Getter
@Setter
@Entity
@Table(name = "research_stat_output_config")
@TableComment("统计导出配置")
public class StatOutputConfig extends BaseDto {

  private static final long serialVersionUID = 1L;

  /**
   * Indexed, and set to 0 by the database when an insert leaves the column out.
   */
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
  @ColumnComment("事件ID")
  private Integer eventId;

  @IsNotNull
  @Column
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
  @ColumnComment("配置名称")
  private String name;

  @Column
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 2000)
  @ColumnComment("备注说明")
  private String remark;

  /**
   * TEXT columns carry no length here, unlike name (100) and remark (2000), so long JSON and
   * script bodies fit.
   */
  @Column
  @ColumnType(MySqlTypeConstant.TEXT)
  @ColumnComment("配置Json字符串")
  private String configJson;

  @Column
  @ColumnType(MySqlTypeConstant.TEXT)
  @ColumnComment("数据统计groovy脚本")
  private String scriptBody;

}
