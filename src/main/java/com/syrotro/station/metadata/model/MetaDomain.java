/*
 * Defines a named group stored in metadata_domain, with a machine name, Chinese and English
 * labels, an English abbreviation, a group type and a remark. Each column is described twice, by
 * the JPA columnDefinition and by the actable annotations, so a change to width, default or
 * nullability must be made in both to keep them in agreement.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * <h1>分组域</h1>
 */
@Entity
@Table(name = "metadata_domain")
@Getter
@Setter
public class MetaDomain extends BaseDto {
    private static final long serialVersionUID = 9028763817824513780L;

    /**
     * Needs a letter first, a letter or digit last and at least one letter, digit or underscore
     * between, so three characters is the minimum: "ab1" matches, while "ab" and "a_" do not.
     */
    public static final String NAME_REG = "^[a-zA-Z][a-zA-Z0-9_]+[a-zA-Z0-9]$";

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '分组域名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("分组域名")
    @Index
    private String name;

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
     * Stored as TINYINT with default 1; this class itself does not reject values other than 1 and
     * 2.
     */
    @Column(nullable = false, columnDefinition = "tinyint NOT NULL DEFAULT '1' COMMENT '分组类型：1-键值类型，2-列表类型'")
    @ColumnType(MySqlTypeConstant.TINYINT)
    @DefaultValue(value = "1")
    @ColumnComment("分组类型：1-键值类型，2-列表类型")
    private Integer dataType;

    /**
     * The actable type gives no length here, while columnDefinition states 255.
     */
    @Column(columnDefinition = "VARCHAR(255) DEFAULT '' COMMENT '备注'")
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @DefaultValue(value = "")
    @ColumnComment("备注")
    private String remark;
}
