/*
 * Maps a research group setting of a project to the research_patient_study_config table. Each row
 * has a name, a description, an enabled flag kept as a tinyint and a required JSON configuration
 * string. The column annotations define the table, with projectId defaulting to -1 and indexed.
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

/**
 * Lombok generates getters and setters. name, description and configJson are NOT NULL with no
 * default, so every insert has to set them.
 */
@Getter
@Setter
@Entity
@Table(name = "research_patient_study_config")
public class PatientStudyConfig extends BaseDto {

    private static final long serialVersionUID = 5924117924548728388L;

    /**
     * Value of enabled that marks the group as on. The column default is 0, so a new row is off
     * unless this value is set.
     */
    public static final short ENABLE = 1;

    /**
     * 项目ID
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;

    /**
     * 研究组名称
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '研究组名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("研究组名称")
    private String name;

    /**
     * 描述与说明
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(500) NOT NULL COMMENT '描述与说明'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("描述与说明")
    private String description;

    /**
     * 是否启用
     */
    @Column(nullable = false, columnDefinition = "tinyint NOT NULL DEFAULT '0' COMMENT '是否启用'")
    @ColumnType(MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("是否启用")
    private Short enabled;

    /**
     * 配置json字符串
     */
    @Column(nullable = false, columnDefinition = "TEXT NOT NULL COMMENT '配置json字符串'")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("配置json字符串")
    private String configJson;

}
