/*
 * Describes a saved query of a project, stored as research_query_template. It holds a query type,
 * a display name, shown details, the query conditions as a JSON string of up to 3000 characters
 * and a systemd flag labelled as marking system-level configuration.
 */
package com.syrotro.station.research.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * The composite index project_query_type over project_id and query_type serves lookups of one
 * project's templates of a given type. queryType defaults to an empty string and systemd to 0.
 * name, details and queryJson are NOT NULL with no default and must be set on insert.
 */
@Getter
@Setter
@Table(name = "research_query_template")
public class QueryTemplate extends BaseDto {

    private static final long serialVersionUID = 5666068853203505843L;

    /**
     * 项目ID
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    private Long projectId;

    /**
     * 查询类型
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(63) NOT NULL DEFAULT '' COMMENT '查询类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("")
    @ColumnComment("查询类型")
    @Index(value = "project_query_type", columns = {"project_id", "query_type"})
    private String queryType;

    /**
     * 显示名称
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(255) NOT NULL COMMENT '显示名称'")
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @ColumnComment("显示名称")
    private String name;

    /**
     * 展示详情
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(500) NOT NULL COMMENT '展示详情'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("展示详情")
    private String details;

    /**
     * 查询条件json字符串
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(3000) NOT NULL COMMENT '查询条件json字符串'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 3000)
    @ColumnComment("查询条件json字符串")
    private String queryJson;

    /**
     * 是否为系统级别配置
     */
    @Column(nullable = false, columnDefinition = "tinyint NOT NULL DEFAULT '0' COMMENT '是否为系统级别配置'")
    @ColumnType(MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("是否为系统级别配置")
    private Integer systemd;

}
