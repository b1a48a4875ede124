/*
 * Entity for table research_crf_excel_upload, where each row records one uploaded Excel file for a
 * project, event and hospital, with its file name and path, a success count and error text.
 * CRFExcelUploadMapper adds no queries, so these rows are read and written only through the
 * generic operations of EmMapper.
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
@Table(name = "research_crf_excel_upload")
@Getter
@Setter
public class CRFExcelUpload extends BaseDto {
  private static final long serialVersionUID = 4782422756189008166L;

  @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
  @ColumnType(MySqlTypeConstant.INT)
  @DefaultValue("-1")
  @ColumnComment("项目ID")
  private Integer projectId;

  @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
  @ColumnType(MySqlTypeConstant.INT)
  @DefaultValue("-1")
  @ColumnComment("事件ID")
  @Index
  private Integer eventId;

  /**
   * The composite index on project_id, event_id and hospital_id, declared on this field, serves
   * lookups that filter by all three, while eventId also carries its own index.
   */
  @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '医院ID'")
  @ColumnType(MySqlTypeConstant.INT)
  @DefaultValue("-1")
  @ColumnComment("医院ID")
  @Index(columns = {"project_id", "event_id", "hospital_id"})
  private Integer hospitalId;

  @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '文件名称'")
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
  @ColumnComment("文件名称")
  private String fileName;

  @Column(columnDefinition = "VARCHAR(200) NOT NULL COMMENT '文件路径'")
  @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 200)
  @ColumnComment("文件路径")
  private String filePath;

  /**
   * Defaults to -1, which keeps an unset count distinct from a real count of zero.
   */
  @Column(columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '导入成功数量'")
  @ColumnType(MySqlTypeConstant.INT)
  @DefaultValue("-1")
  @ColumnComment("导入成功数量")
  private Integer upCount;

  /**
   * Failure details are stored as TEXT and held here as one string.
   */
  @Column(columnDefinition = "TEXT NOT NULL COMMENT '失败信息'")
  @ColumnType(MySqlTypeConstant.TEXT)
  @ColumnComment("失败信息")
  private String errorCsv;

}
