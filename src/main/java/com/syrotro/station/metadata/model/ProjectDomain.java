/*
 * Persistent metadata for one grouping domain of a project, mapped to table
 * metadata_project_domain. Each column is declared twice: once in the JPA @Column annotation and
 * again in mybatis-actable annotations, which restate its type, default and comment for table
 * generation. Lombok generates getters and setters for every field. Besides the plain columns, the
 * class derives two things when read: whether the domain holds a list of records, and the three
 * comma-separated unique-key columns split into arrays.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.internal.DomainDataType;
import org.station.core.mysql.model.BaseDto;

@Entity
@Table(name = "metadata_project_domain")
@Getter
@Setter
public class ProjectDomain extends BaseDto {

    private static final long serialVersionUID = -2047040271178164077L;

    /**
     * Indexed project reference that is declared NOT NULL, with -1 stored as the default when no
     * project is given.
     */
    @Column(columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'", nullable = false)
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue(value = "-1")
    @ColumnComment(value = "项目ID")
    @Index
    private Integer projectId;

    /**
     * Name of the parent grouping domain; it defaults to an empty string rather than null.
     */
    @Column(columnDefinition = "VARCHAR(100) NOT NULL DEFAULT '' COMMENT '父级分组域名'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @DefaultValue(value = "")
    @ColumnComment(value = "父级分组域名")
    private String parentName;

    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '分组域名'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "分组域名")
    @Index
    private String name;

    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '中文名'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "中文名")
    private String label;

    @Column(columnDefinition = "VARCHAR(100) DEFAULT '' COMMENT '英文名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @DefaultValue(value = "")
    @ColumnComment(value = "英文名")
    private String enName;

    @Column(columnDefinition = "VARCHAR(50) DEFAULT '' COMMENT '英文缩写'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 50)
    @DefaultValue(value = "")
    @ColumnComment(value = "英文缩写")
    private String enAbbr;

    /**
     * Column in this domain that refers to a parent table, paired with targetKey below, which
     * names the matching column in that parent; both default to empty.
     */
    @Column(columnDefinition = "VARCHAR(100) DEFAULT '' COMMENT '外键字段'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @DefaultValue(value = "")
    @ColumnComment(value = "外键字段")
    private String foreignKey;

    @Column(columnDefinition = "VARCHAR(100) DEFAULT '' COMMENT '外键字段对应父表中目标字段'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @DefaultValue(value = "")
    @ColumnComment(value = "外键字段对应父表中目标字段")
    private String targetKey;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 300)
    @DefaultValue(value = "")
    @ColumnComment(value = "确定分组数据唯一性的key值列表，逗号分隔，1级")
    private String uniqueKeys;

    /**
     * The second and third levels use the same comma format and are split by uniqueKeys2Array and
     * uniqueKeys3Array.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 300)
    @DefaultValue(value = "")
    @ColumnComment(value = "确定分组数据唯一性的key值列表，逗号分隔，2级")
    private String uniqueKeys2;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 300)
    @DefaultValue(value = "")
    @ColumnComment(value = "确定分组数据唯一性的key值列表，逗号分隔，3级")
    private String uniqueKeys3;

    @Column(columnDefinition = "VARCHAR(100) DEFAULT '' COMMENT '表示域文档时间的字段'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @DefaultValue(value = "")
    @ColumnComment(value = "表示域文档时间的字段")
    private String timeSeriesKey;

    /**
     * Time-difference range, with no default value declared.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment(value = "时间差范围")
    private Integer minuteDiff;

    @Column(columnDefinition = "int(10) NOT NULL DEFAULT '1' COMMENT '排序位置'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue(value = "1")
    @ColumnComment(value = "排序位置")
    private Integer position;

    /**
     * Shape of the domain's data: the column comment lists 1 for a map and 2 for a list, and
     * repeatable() tests this value.
     */
    @Column(columnDefinition = "tinyint NOT NULL DEFAULT '1' COMMENT '数据类型：1-Map类型，2-List类型'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue(value = "1")
    @ColumnComment(value = "数据类型：1-Map类型，2-List类型")
    private Integer dataType;

    /**
     * Group kind; the column comment lists 1 patient info, 2 patient extension, 4 history and 8
     * history extension.
     */
    @Column(columnDefinition = "tinyint NOT NULL DEFAULT '1' COMMENT '分组类型：1-患者信息，2-患者扩展信息，4-病史信息，8-病史扩展信息'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue(value = "8")
    @ColumnComment(value = "分组类型：1-患者信息，2-患者扩展信息，4-病史信息，8-病史扩展信息")
    private Short domainType;

    /**
     * Backticks make the mapped column name a quoted identifier in the generated SQL.
     */
    @Column(name = "`features`")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 300)
    @DefaultValue(value = "")
    @ColumnComment(value = "分组域特性")
    private String features;

    @Column(columnDefinition = "VARCHAR(255) DEFAULT '' COMMENT '备注'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR)
    @DefaultValue(value = "")
    @ColumnComment(value = "备注")
    private String remark;

    /**
     * Compares with Objects.equals, so a null dataType does not throw a NullPointerException.
     */
    public boolean repeatable() {
        return Objects.equals(DomainDataType.LIST.type, dataType);
    }

    /**
     * Returns an empty array when uniqueKeys is null, empty or only whitespace. Otherwise
     * StringUtils.split cuts on commas and drops empty tokens without trimming, so "a,,b" gives
     * [a, b] and "a, b" gives [a, " b"].
     */
    public String[] uniqueKeysArray() {
        return StringUtils.isNoneBlank(uniqueKeys) ? StringUtils.split(uniqueKeys, ',') : new String[0];
    }

    public String[] uniqueKeys2Array() {
        return StringUtils.isNoneBlank(uniqueKeys2) ? StringUtils.split(uniqueKeys2, ',') : new String[0];
    }

    public String[] uniqueKeys3Array() {
        return StringUtils.isNoneBlank(uniqueKeys3) ? StringUtils.split(uniqueKeys3, ',') : new String[0];
    }
}
