/*
 * Describes one field in metadata_field: a machine name checked by NAME_REG, a data type string,
 * Chinese and English labels, an optional dictionary code, a default value and a long remark. In
 * the actable annotations every text column except name and label defaults to an empty string.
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
 * <h1>字段</h1>
 */
@Table(name = "metadata_field")
@Getter
@Setter
public class MetaField extends BaseDto {
    private static final long serialVersionUID = -5140670248917640374L;
    /**
     * Like the domain pattern but with * in the middle, so two characters are enough: "a1"
     * matches, "a_" and "1a" do not, and an underscore may appear anywhere except at either end.
     */
    public static final String NAME_REG = "^[a-zA-Z][a-zA-Z0-9_]*[a-zA-Z0-9]$";

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '字段名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("字段名")
    @Index
    private String name;

    @Column(nullable = false, columnDefinition = "VARCHAR(50) DEFAULT '' COMMENT '数据类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 50)
    @DefaultValue(value = "")
    @ColumnComment("数据类型")
    private String dataType;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '中文名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("中文名")
    private String label;

    @Column(columnDefinition = "VARCHAR(100) DEFAULT '' COMMENT '英文名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @DefaultValue(value = "")
    @ColumnComment("英文名")
    private String enName;

    @Column(columnDefinition = "VARCHAR(50) DEFAULT '' COMMENT '英文缩写'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 50)
    @DefaultValue(value = "")
    @ColumnComment("英文缩写")
    private String enAbbr;

    /**
     * The only column here without a columnDefinition, so its type, width of 31 and empty default
     * come solely from the actable annotations.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 31)
    @DefaultValue(value = "")
    @ColumnComment("字段字典编码")
    private String dicCode;

    @Column(columnDefinition = "VARCHAR(255) DEFAULT '' COMMENT '默认初始值'")
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @DefaultValue(value = "")
    @ColumnComment("默认初始值")
    private String defaultValue;

    /**
     * Allows up to 5000 characters, far wider than the 255 given in the remark columnDefinition of
     * MetaDomain.
     */
    @Column(columnDefinition = "VARCHAR(5000) DEFAULT '' COMMENT '备注'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 5000)
    @DefaultValue(value = "")
    @ColumnComment("备注")
    private String remark;
}
