/*
 * Configures a department of a hospital within a project in sys_project_hospital_dept, parallel to
 * the branch table. Each row holds project and hospital ids plus a required department name and
 * label.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Getter
@Setter
@Table(name = "sys_project_hospital_dept")
@TableComment("项目下医院科室配置表")
public class SysProjectHospitalDept extends BaseDto {

    private static final long serialVersionUID = 1L;

    /**
     * Not null with default 0, so an insert that omits projectId stores 0, the same value as
     * SysProject.ROOT_PROJECT.
     */
    @Column
    @IsNotNull
    @DefaultValue("0")
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;

    /**
     * The composite index on project_id then hospital_id lets a query for one hospital's
     * departments in a project use it.
     */
    @Column
    @IsNotNull
    @ColumnComment("医院ID")
    @Index(value = "project_hospital", columns = {"project_id", "hospital_id"})
    private Integer hospitalId;

    @Column
    @IsNotNull
    @ColumnType(length = 100)
    @ColumnComment("科室名称")
    private String deptName;

    @Column
    @IsNotNull
    @ColumnType(length = 100)
    @ColumnComment("科室别名")
    private String deptLabel;

}
