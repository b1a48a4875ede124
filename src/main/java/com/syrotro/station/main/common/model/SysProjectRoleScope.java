/*
 * Maps one link row of sys_project_role_scope, which ties a role (roleId) within a project to a
 * resource code and a resource type; the class holds only annotated fields. The named composite
 * index project_resource spans project_id and resource_code, so lookups by project and code
 * together can use it.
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
 * 系统项目角色权限配置
 */
@Getter
@Setter
@Table(name = "sys_project_role_scope")
@TableComment("系统项目角色权限表")
public class SysProjectRoleScope extends BaseDto {

    private static final long serialVersionUID = 3332905784127959167L;

    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("项目ID")
    @Index
    @DefaultValue(value = "0")
    private Integer projectId;

    /**
     * Indexed on its own, apart from the project index, and 0 when an insert leaves it out.
     */
    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("角色ID")
    @DefaultValue(value = "0")
    @Index
    private Integer roleId;

    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("类型 1 菜单 2 配置菜单 9 接口")
    @DefaultValue(value = "1")
    private Integer resourceType;

    /**
     * Required, with the empty string rather than null as column default; the composite index
     * names its columns in their snake-case table form.
     */
    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("资源编码")
    @DefaultValue(value = "")
    @Index(value = "project_resource", columns = {"project_id", "resource_code"})
    private String resourceCode;

}
