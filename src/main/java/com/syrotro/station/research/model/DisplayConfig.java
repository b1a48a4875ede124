/*
 * Maps one row of the research_display_config table: a display setting tied to a project and an
 * event, holding a display type, domain-name and extension lists kept as plain strings, a
 * FreeMarker template body and a chart configuration. Lombok generates the getters and setters,
 * and the actable annotations give each column its MySQL type, default, NOT NULL rule and index.
 */
package com.syrotro.station.research.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 数据展示配置
 **/
@Entity
@Table(name = "research_display_config")
@TableComment("数据展示配置")
@Getter
@Setter
public class DisplayConfig extends BaseDto {
    private static final long serialVersionUID = -5591722806086260885L;
    /**
     * Both IDs are NOT NULL with a database default of -1, so a row inserted without them still
     * stores -1; only projectId is indexed, so lookups by project can use that index.
     */
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @IsNotNull
    @Index
    private Integer projectId;
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @IsNotNull
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    private Integer eventId;
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("展示类型")
    private String displayType;
    @Column
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @ColumnComment("关联的分组域列表")
    private String domainNames;
    @Column
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @ColumnComment("扩展行为列表")
    private String exprops;
    @Column
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("freemarker模版内容")
    private String fml;
    @Column
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("图表配置")
    private String charts;
}
