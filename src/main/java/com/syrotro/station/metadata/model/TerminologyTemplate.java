/*
 * Maps rows of metadata_terminology_template, each pairing a terminology rule id with a group name
 * and a field name, both of which are NOT NULL columns. ruleId defaults to -1 in its column
 * definition, and Lombok supplies the accessors.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * Unlike TerminologyTask, this record keeps no dn or fn domain names, project, leader or status,
 * only the display names next to the rule id.
 */
@Getter
@Setter
@Table(name = "metadata_terminology_template")
public class TerminologyTemplate extends BaseDto{
    private static final long serialVersionUID = 8611491414901552386L;

    /**
     * 术语规则ID
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '术语规则ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("术语规则ID")
    @DefaultValue("-1")
    private Integer ruleId;

    /**
     * 分组中文名
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '分组名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("分组中文名")
    private String groupName;

    /**
     * 字段中文名
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '字段中文名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("字段中文名")
    private String fieldName;
    
}
