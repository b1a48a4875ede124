/*
 * Maps a data-scope row of sys_project_scope, which holds province, city and area code and name
 * lists, hospital IDs and names, and a JSON string in content that mirrors a ScopeInfo object.
 * getConfig parses content into config on first use and caches it, while setConfig replaces config
 * and rewrites content in one step, so the two stay in step as long as changes go through
 * setConfig. Jackson sees config through these accessors but never the raw content, which is
 * marked JsonIgnore.
 */
package com.syrotro.station.main.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;
import org.station.core.tool.utils.JsonUtil;

/**
 * 系统项目数据域
 */
@Getter
@Setter
@Table(name = "sys_project_scope")
@TableComment("项目数据域（角色）")
public class SysProjectScope extends BaseDto {

    private static final long serialVersionUID = -6794413561628673127L;

    /**
     * No ColumnType is given here, so the column type is left to actable's default for an Integer
     * field.
     */
    @Column
    @IsNotNull
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;

    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue(value = "0")
    @ColumnComment("父ID")
    private Integer parentId;

    @Column(name = "`name`")
    @IsNotNull
    @ColumnType(length = 100)
    @ColumnComment("数据域名称")
    private String name;

    @Column(name = "`type`")
    @IsNotNull
    @ColumnType(length = 100)
    @ColumnComment("数据域类型")
    private String type;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("省编码列表")
    private String provCodes;

    @Column
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment("省名称列表")
    private String provNames;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 1000)
    @ColumnComment("市编码列表")
    private String cityCodes;

    @Column
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment("市名称列表")
    private String cityNames;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 1000)
    @ColumnComment("区编码列表")
    private String areaCodes;

    @Column
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment("区名称列表")
    private String areaNames;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 3000)
    @ColumnComment("医院ID列表")
    private String hospitalIds;

    @Column
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment("医院ID列表")
    private String hospitalNames;

    @Column
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("单医院ID")
    private Integer hospitalId;

    /**
     * Cache of the parsed content, excluded from the table and from Java serialization, so a
     * deserialized copy parses content again on its next getConfig.
     */
    @Transient
    private transient ScopeInfo config;

    /**
     * Required and hidden from JSON output; callers read and write it through config instead.
     */
    @JsonIgnore
    @IsNotNull
    @Column(name = "`content`")
    @ColumnType(value = MySqlTypeConstant.LONGTEXT)
    @ColumnComment("参数配置json字符串")
    private String content;

    /**
     * Parses only while config is null and content is non-empty, so a null or empty content
     * returns null on every call. Once cached, config is not refreshed by a later setContent.
     */
    public ScopeInfo getConfig() {
        if (config == null && StringUtils.isNotEmpty(content)) {
            config = JsonUtil.parseObject(content, ScopeInfo.class);
        }
        return config;
    }

    /**
     * A null param stores "{}" rather than null, which keeps the required column filled; a later
     * getConfig then finds config null and content non-empty, and parses "{}" anew.
     */
    public void setConfig(ScopeInfo param) {
        config = param;
        content = param != null ? JsonUtil.toJSONString(param) : "{}";
    }
}
