/*
 * Maps one row of metadata_project_event_module: a named module inside a project's event, with the
 * grouping domains it shows and hides, a style, a sort position and a remark. The fields are plain
 * Lombok properties with no logic of their own. The annotations give each column's MySQL type,
 * length, default and comment.
 */
package com.syrotro.station.metadata.model;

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
 * 模块信息
 *
 */

@Table(name = "metadata_project_event_module")
public class ProjectEventModule extends BaseDto {
    private static final long serialVersionUID = 4454506649991887983L;

    /**
     * Project the module belongs to; the column defaults to -1 when no value is given.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT) @DefaultValue("-1") @ColumnComment("项目ID")
    @Index
    @Getter @Setter private Integer projectId;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(MySqlTypeConstant.INT) @DefaultValue("-1") @ColumnComment("事件ID")
    @Index
    @Getter @Setter private Integer eventId;

    /**
     * Although declared on the name, this index is the composite project_event_idx over project_id
     * and event_id, serving lookups of every module of one project event; name itself is not in
     * it.
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '模块名'")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 100) @ColumnComment("模块名")
    @Index(columns = {"project_id", "event_id"}, value = "project_event_idx")
    @Getter @Setter private String name;

    /**
     * Grouping domain names shown in the module, stored as one text value of at most 2000
     * characters.
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(2000) NOT NULL COMMENT '分组域列表'")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 2000) @ColumnComment("分组域列表")
    @Getter @Setter private String domainNames;

    @Column(columnDefinition = "VARCHAR(2000) NOT NULL COMMENT '分组域列表'")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 2000) @ColumnComment("隐藏域列表")
    @Getter @Setter private String hiddenDomains;

    /**
     * The backticks keep the column name quoted in SQL built from this mapping.
     */
    @Column(name = "`style`")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 300) @ColumnComment("模块样式")
    @Getter @Setter private String style;

    /**
     * Sort order among modules; new rows default to 1.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '1' COMMENT '排序位置'")
    @ColumnType(MySqlTypeConstant.INT) @DefaultValue("1") @ColumnComment("排序位置")
    @Getter @Setter private Integer position;

    @Column(columnDefinition = "VARCHAR(255) COMMENT '备注'")
    @ColumnType(MySqlTypeConstant.VARCHAR) @ColumnComment("备注")
    @Getter @Setter private String remark;

}
