/*
 * Persistent entity for the etl_script_info table, holding a shared script: its language, its full
 * text in a longtext column, an MD5 value of that text and the id of the data it came from. The
 * GROOVY and JS constants are the language names this class defines.
 */
package com.syrotro.station.elink.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * ScriptInfo
 * 公共脚本信息
 */
@Getter
@Setter
@Entity
@Table(name = "etl_script_info")
@TableComment(value = "公共脚本信息")
public class ScriptInfo extends BaseDto {
    private static final long serialVersionUID = -3448531551601552515L;

    /**
     * Language names for the language field; "groovy" is also that field's declared default.
     */
    public static final String GROOVY = "groovy";
    public static final String JS = "javascript";

    /**
     * Id of the originating data record, -1 by default.
     */
    @Column(nullable = false, columnDefinition = "int(11) NOT NULL DEFAULT '-1' COMMENT '原始数据ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("原始数据ID")
    private Integer originId;

    @Column(nullable = false, columnDefinition = "varchar(50) NOT NULL COMMENT '脚本语言类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 50)
    @DefaultValue("groovy")
    @ColumnComment("脚本语言类型")
    private String language;

    /**
     * Stored as longtext, so the script body is not limited to the varchar sizes used elsewhere.
     */
    @Column(nullable = false, columnDefinition = "longtext NOT NULL COMMENT '脚本内容'")
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @ColumnComment("脚本内容")
    private String content;

    /**
     * MD5 value of the script content, as named by its column comment, at most 63 characters.
     */
    @Column(nullable = false, columnDefinition = "varchar(63) NOT NULL COMMENT '脚本md5值'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("脚本md5值")
    private String contentMd5;
}
