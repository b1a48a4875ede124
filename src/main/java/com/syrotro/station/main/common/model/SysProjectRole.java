/*
 * Maps a role row of sys_project_role that is keyed to a project and a parent, with its
 * permissions held in a plain string column. codeList exists only in memory and is never stored,
 * and codeListNonNull gives callers a deduplicated set of its non-empty codes without a null
 * check.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;

/**
 * 系统项目角色配置
 */
@Getter
@Setter
@Table(name = "sys_project_role")
@TableComment("系统项目角色配置表")
public class SysProjectRole extends BaseDto {

    private static final long serialVersionUID = 1L;

    /**
     * Client type constant; its value 1 also equals the clientType column default below.
     */
    public static final int CLIENT_ADMIN = 1;

    public static final int CLIENT_PROJECT = 2;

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
     * ColumnType sets only a length here, so the column type falls to the annotation's default.
     */
    @Column(name = "`name`")
    @IsNotNull
    @ColumnType(length = 100)
    @ColumnComment("角色名称")
    private String name;

    @Column(name = "`alias`")
    @ColumnType(length = 100)
    @ColumnComment("角色别名")
    private String alias;

    @Column
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("排序")
    @DefaultValue(value = "0")
    private Integer position;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR)
    @ColumnComment("权限列表")
    private String permissions;

    @Column
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue(value = "1")
    @ColumnComment("客户端类型")
    private Integer clientType;

    @Transient
    private transient List<String> codeList;

    /**
     * null安全获取
     */
    public Set<String> codeListNonNull() {
        // A null list yields an immutable empty set; otherwise null and empty strings are dropped
        // and duplicates collapse, e.g. ["a", "", "a", null] yields {"a"}.
        return codeList == null ?
                Set.of() :
                codeList.stream()
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toSet());
    }
}
