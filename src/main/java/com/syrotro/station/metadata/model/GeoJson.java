/*
 * Maps one row of metadata_geo_json: a map stored as JSON text, together with a level number and
 * an indexed code of at most 31 characters used to look it up. Lombok generates the accessors, and
 * the actable annotations describe the MySQL columns, all three of which are not null. The JSON
 * sits in a LONGTEXT column and is kept here as an unparsed String, so nothing in this class
 * checks its structure.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseIdDto;

/**
 * <h1>地图json</h1>
 */
@Table(name = "metadata_geo_json")
@TableComment("地图信息json存储")
@Getter
@Setter
public class GeoJson extends BaseIdDto {
    private static final long serialVersionUID = 1L;

    /**
     * 级别
     */
    @IsNotNull
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("省市区级别")
    private Integer level;

    /**
     * 字典编码
     */
    @Index
    @IsNotNull
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 31)
    @ColumnComment("字典编码")
    private String code;

    /**
     * 地图信息json
     */
    @IsNotNull
    @Column
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @ColumnComment("地图信息json")
    private String dataJson;
}
