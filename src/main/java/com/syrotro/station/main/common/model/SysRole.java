/*
 * Maps the system role configuration table: a role's title, description, plugin, module and action
 * permissions kept as text, a pinyin abbreviation of the name, and a role type.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseEntity;

@Table(name = "sys_role")
@TableComment(value = "系统角色配置表")
@Getter
@Setter
public class SysRole extends BaseEntity {

    private static final long serialVersionUID = 1266510150234375005L;
    /**
     * 角色状态正常
     */
    public static int ENT_STATUS_OPEN = 0;
    /**
     * 角色状态锁定
     */
    public static int ENT_STATUS_LOCK = 1;


    /**
     * title is the only required string column; intro, the permission columns and the pinyin
     * abbreviation may be null.
     */
    @Column
    @IsNotNull
    @ColumnType(length = 100)
    @ColumnComment(value = "角色名称")
    private String title;

    @Column
    @ColumnType(length = 200)
    @ColumnComment(value = "角色描述")
    private String intro;

    @Column
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment(value = "角色所拥有的plugins")
    private String plugins;

    @Column
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment(value = "角色所拥有的模块权限")
    private String modules;

    @Column
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment(value = "角色所拥有的行为权限")
    private String actions;

    @Column
    @ColumnType(length = 100)
    @ColumnComment("拼音缩写")
    private String firstPinyinChar;

    /**
     * The raw columnDefinition and the actable annotations both declare NOT NULL with default 1; 1
     * marks a system role and 2 a project role.
     */
    @IsNotNull
    @Column(columnDefinition = "roleType NOT NULL DEFAULT '1' COMMENT '角色类型：1-系统角色，2-项目角色'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue(value = "1")
    @ColumnComment(value = "角色类型：1-系统角色，2-项目角色")
    private Integer roleType;
}
