/*
 * Entity for table research_crf_excel_config, where each row is a named Excel configuration for
 * one project and event, holding a JSON configuration, a CRF type and a script id. The JPA and
 * actable annotations both describe the column types, defaults, comments and indexes.
 * CRFExcelConfigMapper.findByProjectAndEvent reads these rows by project and event and joins
 * scriptId to etl_script_info to supply the script text.
 */
package com.syrotro.station.research.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Entity
@Table(name = "research_crf_excel_config")
@Getter
@Setter
public class CRFExcelConfig extends BaseDto {
  private static final long serialVersionUID = 4782422756189008166L;

  /**
   * Defaults to -1 and is indexed; findByProjectAndEvent filters on it together with eventId.
   */
  @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
  @ColumnType(MySqlTypeConstant.INT)
  @DefaultValue("-1")
  @ColumnComment("项目ID")
  @Index
  private Integer projectId;

  @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
  @ColumnType(MySqlTypeConstant.INT)
  @DefaultValue("-1")
  @ColumnComment("事件ID")
  @Index
  private Integer eventId;

  @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '模版名称'")
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
  @ColumnComment("模版名称")
  private String name;

  @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '备注说明'")
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
  @ColumnComment("备注说明")
  private String remark;

  /**
   * The default is the string '1', not a number, because the column is VARCHAR.
   */
  @Column(nullable = false, columnDefinition = "VARCHAR(30) NOT NULL DEFAULT '1' COMMENT 'CRF类型'")
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 30)
  @DefaultValue("1")
  @ColumnComment("CRF类型")
  private String crfType;

  /**
   * The configuration is stored as TEXT and held here as one unparsed string.
   */
  @Column(nullable = false, columnDefinition = "TEXT NOT NULL COMMENT 'excel配置'")
  @ColumnType(MySqlTypeConstant.TEXT)
  @ColumnComment("excel配置")
  private String configJson;

  /**
   * Defaults to -1; a scriptId that matches no etl_script_info row gives a null script_body from
   * the mapper's left join.
   */
  @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '数据转换脚本ID'")
  @ColumnType(MySqlTypeConstant.INT)
  @DefaultValue("-1")
  @ColumnComment("数据转换脚本ID")
  private Integer scriptId;

}
