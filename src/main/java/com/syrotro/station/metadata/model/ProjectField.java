/*
 * Maps one field definition of a project: its grouping domain, name, data type and labels, plus
 * unit settings, reference range, default value and the hospital IDs it is tied to. hospitalIds()
 * turns the stored comma-separated ID text into integers. equals and hashCode identify a field by
 * domain name and field name only, so rows from different projects with the same pair count as one
 * in sets and map keys.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;

@Entity
@Table(name = "metadata_project_field")
public class ProjectField extends BaseDto {

    public static final String UNIT_SUFFIX = "__UNIT";
    public static final String UNIT_DT = "KEYWORD";
    private static final long serialVersionUID = 1936453831413604209L;

    /**
     * Owning project; defaults to -1 and takes no part in equals or hashCode.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT) @DefaultValue("-1") @ColumnComment("项目ID")
    @Index @Getter @Setter private Integer projectId;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '分组域名'")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 100) @ColumnComment("分组域名")
    @Index @Getter @Setter private String domainName;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '字段名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100) @ColumnComment("字段名")
    @Index @Getter @Setter private String name;

    /**
     * The composite project_domain_idx declared here covers project_id and domain_name, not
     * data_type, serving lookups of one domain's fields within a project.
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(50) DEFAULT '' COMMENT '数据类型'")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 50) @DefaultValue("") @ColumnComment("数据类型")
    @Index(columns = {"project_id", "domain_name"}, value = "project_domain_idx")
    @Getter @Setter private String dataType;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '中文名'")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 100) @ColumnComment("中文名")
    @Getter @Setter private String label;

    @Column(columnDefinition = "VARCHAR(100) DEFAULT '' COMMENT '英文名'")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 100) @DefaultValue("") @ColumnComment("英文名")
    @Getter @Setter private String enName;

    @Column(columnDefinition = "VARCHAR(50) DEFAULT '' COMMENT '英文缩写'")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 50) @DefaultValue("") @ColumnComment("英文缩写")
    @Getter @Setter private String enAbbr;

    @Column(name = "`features`")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 300) @DefaultValue("") @ColumnComment("字段特性")
    @Getter @Setter private String features;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 31) @DefaultValue("") @ColumnComment("字段字典编码")
    @Getter @Setter private String dicCode;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63) @ColumnComment("附属单位")
    @Getter @Setter private String sunit;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 511) @ColumnComment("所属的特定医院ID列表")
    @Getter @Setter private String hospitalIds;

    /**
     * Stored as tinyint 1 or 0, defaulting to 0, meaning no unit field is needed.
     */
    @Column(columnDefinition = "tinyint(4) NOT NULL DEFAULT '0' COMMENT '是否需要单位字段：1--是，0--否'")
    @ColumnType(MySqlTypeConstant.TINYINT) @DefaultValue("0") @ColumnComment("是否需要单位字段：1--是，0--否")
    @Getter @Setter private Boolean unitProvided;

    @Column(columnDefinition = "VARCHAR(63) DEFAULT '' COMMENT 'v'")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 63) @DefaultValue("") @ColumnComment("默认单位值")
    @Getter @Setter private String defaultUnit;

    /**
     * Upper bound of the reference range; null, the column default, when no bound is set.
     */
    @Column(columnDefinition = "FLOAT DEFAULT NULL COMMENT '正常范围最大值'")
    @ColumnType(MySqlTypeConstant.FLOAT) @ColumnComment("参考范围最大值")
    @Getter @Setter private Double maxValue;

    @Column(columnDefinition = "FLOAT DEFAULT NULL COMMENT '正常范围最小值'")
    @ColumnType(MySqlTypeConstant.FLOAT) @ColumnComment("参考范围最小值")
    @Getter @Setter private Double minValue;

    /**
     * Reference normal value for results read as negative or positive rather than against the
     * numeric range.
     */
    @Column(columnDefinition = "VARCHAR(255) DEFAULT '' COMMENT '正常值'")
    @ColumnType (value = MySqlTypeConstant.VARCHAR, length = 63) @DefaultValue("") @ColumnComment("参考正常值（阴性/阳性）")
    @Getter @Setter private String normalValue;

    @Column(columnDefinition = "VARCHAR(255) DEFAULT '' COMMENT '默认初始值'")
    @ColumnType(MySqlTypeConstant.VARCHAR) @DefaultValue("") @ColumnComment("默认初始值")
    @Getter @Setter private String defaultValue;

    /**
     * Sort position of the field; defaults to 1.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '1' COMMENT '排序位置'")
    @ColumnType(MySqlTypeConstant.INT) @DefaultValue("1") @ColumnComment("排序位置")
    @Getter @Setter private Integer position;

    @Column(columnDefinition = "VARCHAR(5000) DEFAULT '' COMMENT '备注'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 5000) @DefaultValue("") @ColumnComment("备注")
    @Getter @Setter private String remark;

    /**
     * Parses the comma-separated hospitalIds text into integers, skipping any piece that is not a
     * plain integer. For "1, 2,x,3" the pieces are "1", " 2", "x" and "3"; Integer.valueOf does
     * not trim, so " 2" and "x" fail and the result is [1, 3]. Null or blank text gives an
     * immutable empty list, while other text gives a new modifiable list, possibly empty.
     */
    public List<Integer> hospitalIds() {
        if (StringUtils.isNotBlank(hospitalIds)) {
            List<Integer> items = new ArrayList<>(8);
            String[] ids = hospitalIds.split(",");
            for (String id : ids) {
                try {
                    // Each parse failure is swallowed so one bad entry does not discard the rest;
                    // empty pieces such as the middle one in "1,,2" are dropped the same way.
                    items.add(Integer.valueOf(id));
                } catch (Exception ignored) {}
            }
            return items;
        } else {
            return List.of();
        }
    }

    /**
     * Two fields are equal when domain name and field name match, ignoring project, ID and every
     * other column; the getClass check keeps any subclass instance from equalling a ProjectField.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ProjectField that = (ProjectField) o;
        return Objects.equals(domainName, that.domainName) && Objects.equals(name, that.name);
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects share a hash; either field
     * may be null.
     */
    @Override
    public int hashCode() {
        return Objects.hash(domainName, name);
    }
}
