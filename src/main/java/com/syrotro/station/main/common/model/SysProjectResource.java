/*
 * Maps one row of the sys_project_resource table through JPA-style and actable annotations, which
 * set each column's type, length, nullability, default and index, while Lombok generates the
 * getters and setters. Each row carries a project ID and a parent ID, and the class holds only
 * annotated fields with no behaviour of its own.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 系统项目菜单资源
 */
@Getter
@Setter
@Table(name = "sys_project_resource")
@TableComment("系统项目菜单资源表")
public class SysProjectResource extends BaseDto {

    /**
     * Fixed version ID for Java serialization; changing it makes instances serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 4522811141101265412L;

    /**
     * Indexed, and a row inserted without this column gets 0.
     */
    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("项目ID")
    @Index
    @DefaultValue(value = "0")
    private Integer projectId;

    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue(value = "0")
    @ColumnComment("父ID")
    private Integer parentId;

    /**
     * Backticks quote the column name in generated SQL; the code is required, indexed and capped
     * at 100 characters.
     */
    @Column(name = "`code`")
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("资源编码")
    @Index
    private String code;

    @Column(name = "`name`")
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("资源名称")
    private String name;

    /**
     * No length is given, so the column takes the library's default VARCHAR length.
     */
    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.VARCHAR)
    @ColumnComment("访问路径")
    private String path;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR)
    @ColumnComment("图标")
    private String icon;

    /**
     * Required, with 1 as the column default when an insert leaves it out.
     */
    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("资源类型：1 菜单 2 功能")
    @DefaultValue(value = "1")
    private Integer category;

    @Column
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("排序")
    @DefaultValue(value = "0")
    private Integer position;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR)
    @ColumnComment("备注")
    private String remark;

    /**
     * Stored as TINYINT but held as an Integer; a row inserted without it gets 1.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue(value = "1")
    @ColumnComment("客户端类型")
    private Integer clientType;
}
