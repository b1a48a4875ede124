/*
 * Persistent entity for the etl_common_script table, with Lombok generating the accessors and
 * BaseDto supplying the inherited members. Each column is declared twice, once in the
 * javax.persistence columnDefinition and once in the actable ColumnType, DefaultValue and
 * ColumnComment annotations, so a change to a length, default or comment must be made in both
 * places. The string columns default to empty, scriptId defaults to -1, and scriptType defaults to
 * PRE_SCRIPT. Only uniqueName and scriptDesc leave out nullable = false.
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
 * 通用脚本配置(废弃)
 */
@Entity
@Table(name = "etl_common_script")
@TableComment(value = "公用的脚本配置(废弃)")
@Getter
@Setter
public class CommonScript extends BaseDto {
    /**
     * Keep this constant fixed so that serialized instances stay compatible when fields change.
     */
    private static final long serialVersionUID = 8632868817251917517L;

    /**
     * 依赖的数据源类型
     */
    @Column(nullable = false, columnDefinition = "varchar(127) DEFAULT '' COMMENT '依赖的数据源类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue(value = "")
    @ColumnComment("依赖的数据源类型")
    private String diseaseType;

    /**
     * 分组域名(.字段名)
     */
    @Column(columnDefinition = "varchar(254) DEFAULT '' COMMENT '分组域名(.字段名)'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 254)
    @DefaultValue(value = "")
    @ColumnComment("分组域名(.字段名)")
    private String uniqueName;

    /**
     * 所属脚本配置的ID
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '脚本配置ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue(value = "-1")
    @ColumnComment("脚本配置ID")
    private Integer scriptId;

    /**
     * 脚本配置类型
     */
    @Column(nullable = false, columnDefinition = "varchar(64) NOT NULL DEFAULT 'PRE_SCRIPT' COMMENT '脚本类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
    @DefaultValue(value = "PRE_SCRIPT")
    @ColumnComment("脚本类型")
    private String scriptType;

    /**
     * 脚本说明
     */
    @Column(columnDefinition = "varchar(500) DEFAULT '' COMMENT '脚本说明'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @DefaultValue(value = "")
    @ColumnComment("脚本说明")
    private String scriptDesc;

}
