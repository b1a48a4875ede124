/*
 * Holds a named data-source load configuration for the etl_source_load_config table: a name, a
 * type label and the full settings as JSON text. All three columns are declared NOT NULL through
 * columnDefinition, and the actable annotations repeat each column's type and length.
 */
package com.syrotro.station.elink.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Getter
@Setter
@Table(name = "etl_source_load_config")
public class SourceLoadConfig extends BaseDto {

    private static final long serialVersionUID = -7337612191550043157L;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '数据源名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "数据源名称")
    private String name;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '数据源类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "数据源类型")
    private String diseaseType;

    /**
     * Uses TEXT rather than VARCHAR, so the JSON is not capped at 100 characters like the other
     * two columns.
     */
    @Column(nullable = false, columnDefinition = "TEXT NOT NULL COMMENT '配置JSON'")
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment(value = "配置JSON")
    private String configJson;

}
