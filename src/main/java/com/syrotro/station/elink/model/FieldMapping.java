/*
 * Persistent entity for the etl_field_mapping table: one row says how a named field in a domain
 * group is filled for a given project, event and hospital, either from a table and column or from
 * a script referenced by id. relateToConfig takes the project, event and hospital scope from a
 * MappingConfig and clears the inherited id and linkedId, so an existing mapping can be attached
 * to that configuration. Equality and hashing use only projectId, domainName and fieldName, so in
 * hash-based collections two mappings of the same field in one project count as duplicates even
 * when their events or hospitals differ.
 */
package com.syrotro.station.elink.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * FieldMapping
 * 字段映射配置
 */
@Getter
@Setter
@Entity
@Table(name = "etl_field_mapping")
@TableComment(value = "字段映射配置")
public class FieldMapping extends BaseDto {
    private static final long serialVersionUID = 675383793857043865L;

    /**
     * Codes stored in mappingType, matching its column comment: 1 is a column mapping, 2 a script
     * mapping.
     */
    public static final Integer COLUMN_MAPPING = 1;
    public static final Integer SCRIPT_MAPPING = 2;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index()
    private Integer projectId;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    @Index()
    private Integer eventId;

    /**
     * Besides its own single-column index, this field declares the named composite index over
     * project_id, event_id and hospital_id, which serves lookups by the full scope at once.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '医院ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("医院ID")
    @Index(value = "project_event_hospital", columns = {"project_id", "event_id", "hospital_id"})
    private Integer hospitalId;

    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '分组域名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("分组域名")
    @Index()
    private String domainName;

    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '字段名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("字段名")
    @Index()
    private String fieldName;

    @Column(nullable = false, columnDefinition = "tinyint NOT NULL DEFAULT '1' COMMENT '映射类型：1-字段映射，2-脚本映射'")
    @ColumnType(MySqlTypeConstant.TINYINT)
    @DefaultValue("1")
    @ColumnComment("映射类型：1-字段映射，2-脚本映射")
    private Integer mappingType;

    /**
     * Id of the script configuration used by a script mapping; -1 by default.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '脚本配置ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("脚本配置ID")
    private Integer scriptId;

    /**
     * relateToConfig resets this to -1 whenever a mapping is attached to a configuration.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '强关联的记录ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("强关联的记录ID")
    private Integer linkedId;

    /**
     * Unlike the fields above, tableName and columnName omit NOT NULL, so they may hold NULL as
     * well as the empty default.
     */
    @Column(columnDefinition = "varchar(127) DEFAULT '' COMMENT 'EMR中的表名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("EMR中的表名")
    private String tableName;

    @Column(columnDefinition = "varchar(127) DEFAULT '' COMMENT 'EMR中的表的列名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("EMR中的表的列名")
    private String columnName;

    /**
     * Needs a non-null config, because its getters are called directly; the config's own id and
     * the mapping's domainName, fieldName, mappingType and scriptId are left untouched.
     */
    public void relateToConfig(MappingConfig config) {
        setId(null);
        setProjectId(config.getProjectId());
        setEventId(config.getEventId());
        setHospitalId(config.getHospitalId());
        setLinkedId(-1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes rather than using instanceof means an instance of a subclass is
        // never equal to a plain FieldMapping.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FieldMapping that = (FieldMapping) o;
        // For example, two mappings with projectId 5, domain "lab" and field "wbc" are equal even
        // with eventId 1 and 2.
        return Objects.equals(projectId, that.projectId)
                && Objects.equals(domainName, that.domainName)
                && Objects.equals(fieldName, that.fieldName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal mappings always share a hash
        // code.
        return Objects.hash(projectId, domainName, fieldName);
    }
}
