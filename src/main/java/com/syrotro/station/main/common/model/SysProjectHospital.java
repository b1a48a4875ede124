/*
 * Links a hospital to a project in sys_project_hospital, with an optional description of up to 200
 * characters.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 工位参与医院表
 *
 */
@Table(name = "sys_project_hospital")
@Getter
@Setter
@TableComment("参与单位表")
public class SysProjectHospital extends BaseDto {

  private static final long serialVersionUID = -7188048702604121856L;

  /**
   * The composite index leads with hospital_id, so it serves lookups by hospital alone or by
   * hospital and project. Project-only lookups use the separate index on projectId.
   */
  @Column
  @IsNotNull
  @Index(value = "idx_hospital_project", columns = {"hospital_id", "project_id"})
  @ColumnComment("医院ID")
  private Integer hospitalId;

  @Column
  @IsNotNull
  @ColumnComment("项目ID")
  @Index
  private Integer projectId;

  @Column
  @ColumnType(length = 200)
  @ColumnComment("描述")
  private String intro;

}
