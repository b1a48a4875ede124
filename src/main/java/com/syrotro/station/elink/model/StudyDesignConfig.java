/*
 * Stores a study design for a project in etl_study_design_config. It holds the study's name and
 * description, the source project its data comes from and the script it uses. Text columns hold
 * the inclusion and exclusion conditions, impact factors, exposure factor and outcome variables.
 * Each column has both a full JPA columnDefinition and matching actable annotations for type,
 * length and default. The record also carries an observation length, a processing status and a
 * version counter.
 */
package com.syrotro.station.elink.model;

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

@Getter
@Setter
@Entity
@Table(name = "etl_study_design_config")
public class StudyDesignConfig extends BaseDto {
    private static final long serialVersionUID = -3426902575542889830L;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "项目ID")
    @Index
    private Integer projectId;

    /**
     * A second project id, separate from projectId, for the project that supplies the data;
     * defaults to -1 when not set.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '数据源项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "数据源项目ID")
    private Integer sourceProjectId;

    @Column(columnDefinition = "varchar(200) DEFAULT '' COMMENT '研究名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 200)
    @DefaultValue("")
    @ColumnComment(value = "研究名称")
    private String studyName;

    @Column(columnDefinition = "varchar(500) DEFAULT '' COMMENT '研究描述'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @DefaultValue("")
    @ColumnComment(value = "研究描述")
    private String studyDesc;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '脚本配置ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "脚本配置ID")
    private Integer scriptId;

    /**
     * At 4000 characters, this is the widest text column here; it holds the inclusion and
     * exclusion conditions.
     */
    @Column(columnDefinition = "varchar(4000) DEFAULT '' COMMENT '项目ID'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 4000)
    @DefaultValue("")
    @ColumnComment(value = "纳排条件")
    private String exconditions;

    @Column(columnDefinition = "varchar(500) DEFAULT '' COMMENT '影响因子'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @DefaultValue("")
    @ColumnComment(value = "影响因子")
    private String impactFactors;

    @Column(columnDefinition = "varchar(200) DEFAULT '' COMMENT '暴露因子'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 200)
    @DefaultValue("")
    @ColumnComment(value = "暴露因子")
    private String exposureFactor;

    @Column(columnDefinition = "varchar(500) DEFAULT '' COMMENT '结局变量'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @DefaultValue("")
    @ColumnComment(value = "结局变量")
    private String outcomeVariables;

    @Column(columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '观察时长'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "观察时长")
    private String days;

    /**
     * New rows default to 'created', the same text as the name of TaskStatus.created, so
     * TaskStatus.valueOf can read that default back.
     */
    @Column(nullable = false, columnDefinition = "varchar(63) NOT NULL DEFAULT 'created' COMMENT '数据状态'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("created")
    @ColumnComment(value = "数据状态")
    private String dataStatus;

    /**
     * Starts at 0 for a new row; the column is labelled as an optimistic-lock counter.
     */
    @Column(nullable = false, columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '乐观锁'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment(value = "乐观锁")
    private Integer version;
}
