/*
 * Holds the branding of one site keyed by its domain: title, logos, background colours and images
 * for the main, login and welcome pages, filing text, watermark and theme. Free-form extra
 * settings live as a string in a JSON column. getExt() and setExt() convert that string to and
 * from a map, so callers work with keys rather than raw JSON.
 */
package com.syrotro.station.main.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;
import org.station.core.tool.utils.JsonUtil;

@Table(name = "sys_site_config")
@TableComment(value = "系统站点配置表")
@Getter
@Setter
public class SysSiteConfig extends BaseDto {
    private static final long serialVersionUID = 4423665827246557835L;

    @Column
    @IsNotNull
    @ColumnType(length = 100)
    @ColumnComment("站点地址")
    private String domain;

    @Column
    @IsNotNull
    @ColumnType(length = 100)
    @ColumnComment("角色名称")
    private String title;

    @Column
    @ColumnType(length = 1000)
    @ColumnComment("logo方图")
    private String logo;

    @Column
    @ColumnType(length = 1000)
    @ColumnComment("logo长图")
    private String logoBrand;

    @Column
    @ColumnType(length = 100)
    @ColumnComment("背景颜色")
    private String bgColor;

    @Column
    @ColumnType(length = 1000)
    @ColumnComment("背景图片")
    private String bgImage;

    @Column
    @ColumnType(length = 1000)
    @ColumnComment("登录页背景图片")
    private String loginBgImage;

    @Column
    @ColumnType(length = 200)
    @ColumnComment("登录页背景icon")
    private String loginBgIcon;

    @Column
    @ColumnType(length = 100)
    @ColumnComment("登录页背景颜色")
    private String loginBgColor;

    @Column
    @ColumnType(length = 1000)
    @ColumnComment("欢迎页背景图片")
    private String welcomeBgImage;

    @Column
    @ColumnType(length = 100)
    @ColumnComment("备案信息")
    private String beian;

    @Column
    @ColumnType(length = 100)
    @ColumnComment("页面水印")
    private String watermark;

    @Column
    @ColumnType(length = 100)
    @ColumnComment("站点主题")
    private String theme;

    /**
     * Stored in a MySQL json column, so the database rejects text that is not valid JSON.
     */
    @Column(columnDefinition = "json COMMENT '扩展数据'")
    @ColumnType(value = MySqlTypeConstant.JSON)
    @ColumnComment("扩展数据")
    private String extJson;

    @JsonProperty
    public Map<String, Object> getExt() {
        String str = getExtJson();
        // isAnyBlank with one argument acts as a plain blank check: a null, empty or
        // whitespace-only extJson returns null instead of being parsed.
        if (StringUtils.isAnyBlank(str)) {
            return null;
        }
        // The map is parsed from the string on every call, so edits to it reach extJson only when
        // passed back through setExt.
        return JsonUtil.parseObject(str, new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Replaces extJson wholesale with the serialized map; keys left out of the map are dropped
     * rather than merged.
     */
    public void setExt(Map<String, Object> extJson) {
        setExtJson(JsonUtil.toJSONString(extJson));
    }
}
