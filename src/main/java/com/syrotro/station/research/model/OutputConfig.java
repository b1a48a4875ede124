/*
 * Maps one row of research_output_config, a named export configuration for a project and event,
 * with a usage scope, an export type, an optional remark and the configuration JSON as text.
 * Lombok supplies accessors, and each column is described twice, once by a JPA columnDefinition
 * and once by actable type annotations.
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
 * 数据导出配置
 **/
@Entity
@Table(name = "research_output_config")
@Getter
@Setter
public class OutputConfig extends BaseDto {
    private static final long serialVersionUID = -3481267575802322332L;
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
    private Integer eventId;
    /**
     * useScope is NOT NULL with default 1; no range of values is enforced here beyond the column
     * type.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '1' COMMENT '使用范围'")
    @ColumnType(MySqlTypeConstant.TINYINT)
    @DefaultValue("1")
    @ColumnComment("使用范围")
    private Integer useScope;
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '配置名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("配置名称")
    private String name;
    @Column(nullable = false, columnDefinition = "VARCHAR(63) NOT NULL COMMENT '导出类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("导出类型")
    private String configType;
    /**
     * remark is the only nullable text column in this table, declared NULL in its columnDefinition
     * and limited to 500 characters.
     */
    @Column(columnDefinition = "VARCHAR(500) NULL COMMENT '备注说明'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("备注说明")
    private String remark;
    /**
     * configJson is NOT NULL, so every saved export configuration needs some JSON string; its
     * contents are not parsed or checked in this class.
     */
    @Column(nullable = false, columnDefinition = "TEXT NOT NULL COMMENT '配置json字符串'")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("配置json字符串")
    private String configJson;
}
