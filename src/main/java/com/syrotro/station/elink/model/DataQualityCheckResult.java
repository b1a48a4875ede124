/*
 * Maps one data quality check result to a row of the etl_dq_check_result MySQL table. The JPA
 * annotations name the table and give each column's DDL, while the mybatis-actable annotations
 * restate type, length, comment, default and index per column. Each row holds the rule's
 * description fields, the row counts from a check, and a disposal status. The class has no logic
 * of its own: Lombok generates plain getters and setters.
 */
package com.syrotro.station.elink.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 数据质控结果
 */
@Getter
@Setter
@Table(name = "etl_dq_check_result")
@TableComment("数据质控结果")
public class DataQualityCheckResult extends BaseDto {
    /**
     * Fixed serialization ID; changing it stops objects serialized under the old value from being
     * deserialized.
     */
    private static final long serialVersionUID = 1959070631494041637L;

    /**
     * Indexed and NOT NULL, so the database rejects any insert that has no task ID.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL COMMENT '任务ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("任务ID")
    @Index
    private Integer taskId;

    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL COMMENT '表名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @ColumnComment("表名")
    private String tableName;

    /**
     * Unlike tableName, this column allows NULL, so a result may carry no field name.
     */
    @Column(columnDefinition = "varchar(127) DEFAULT NULL COMMENT '字段名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @ColumnComment("字段名")
    private String fieldName;

    @Column(nullable = false, columnDefinition = "VARCHAR(32) NOT NULL COMMENT '规则级别'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("规则级别")
    private String level;

    @Column(nullable = false, columnDefinition = "VARCHAR(32) NOT NULL COMMENT '规则名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("规则名称")
    private String name;

    @Column(nullable = false, columnDefinition = "VARCHAR(32) NOT NULL COMMENT '规则种类'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("规则种类")
    private String context;

    @Column(nullable = false, columnDefinition = "VARCHAR(32) NOT NULL COMMENT '规则分类'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("规则分类")
    private String category;

    @Column(nullable = false, columnDefinition = "VARCHAR(32) NOT NULL COMMENT '规则子分类'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("规则子分类")
    private String subcategory;

    @Column(nullable = false, columnDefinition = "VARCHAR(500) NOT NULL COMMENT '规则描述'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("规则描述")
    private String description;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '0' COMMENT '阈值'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("阈值")
    private Integer threshold;

    @Column(nullable = false, columnDefinition = "VARCHAR(32) NOT NULL COMMENT '规则验证结果状态'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("规则验证结果状态")
    private String checkStatus;

    /**
     * This column, numViolatedRows and pctViolatedRows are all NOT NULL with no default, so each
     * must be set before an insert.
     */
    @Column(nullable = false, columnDefinition = "int NOT NULL COMMENT '验证的数据总行数'")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("验证的数据总行数")
    private Integer numRows;

    @Column(nullable = false, columnDefinition = "int NOT NULL COMMENT '违背规则的数据行数'")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("违背规则的数据行数")
    private Integer numViolatedRows;

    @Column(nullable = false, columnDefinition = "double NOT NULL COMMENT '违背规则的百分比'")
    @ColumnType(MySqlTypeConstant.DOUBLE)
    @ColumnComment("违背规则的百分比")
    private Double pctViolatedRows;

    /**
     * New rows start as 'fresh' through the column default; this column is 63 characters wide,
     * wider than the 32-character rule columns.
     */
    @Column(nullable = false, columnDefinition = "varchar(63) NOT NULL DEFAULT 'fresh' COMMENT '处理状态'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("fresh")
    @ColumnComment("处理状态")
    private String disposeStatus;

    @Column(columnDefinition = "varchar(500) DEFAULT '' COMMENT '导致问题的原因'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("导致问题的原因")
    private String questionCause;
}
