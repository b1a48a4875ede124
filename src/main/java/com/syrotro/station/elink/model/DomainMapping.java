/*
 * Database row for etl_domain_mapping that ties a domain name within a project, event and hospital
 * either to an EMR table or to a script configuration, chosen by mappingType. relateToConfig
 * copies that scope from a MappingConfig and clears the id and link fields. equals and hashCode
 * compare only projectId and domainName, so in hash-based collections two mappings with the same
 * project and domain count as one even if their event, hospital or target differ.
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
 * 分组级别映射规则
 **/
@Entity
@Table(name = "etl_domain_mapping")
@TableComment("分组级别映射规则")
@Getter
@Setter
public class DomainMapping extends BaseDto{

    private static final long serialVersionUID = 4608463590553333855L;

    /**
     * The two mappingType codes, matching the column comment: 1 for table mapping, 2 for script
     * mapping.
     */
    public static final Integer TABLE_MAPPING = 1;
    public static final Integer SCRIPT_MAPPING = 2;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "项目ID")
    @Index()
    private Integer projectId;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "事件ID")
    @Index()
    private Integer eventId;

    /**
     * The named composite index leads with project_id, then event_id, then hospital_id, so queries
     * filtering on project, or project and event, can also use it.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '医院ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "医院ID")
    @Index(value = "project_event_hospital", columns = {"project_id", "event_id", "hospital_id"})
    private Integer hospitalId;

    /**
     * Defaults to 1, the TABLE_MAPPING code.
     */
    @Column(nullable = false, columnDefinition = "tinyint NOT NULL DEFAULT '1' COMMENT '映射类型：1-字段映射，2-脚本映射'")
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue("1")
    @ColumnComment("映射类型：1-字段映射，2-脚本映射")
    private Integer mappingType;

    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '分组域名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment(value = "分组域名")
    @Index()
    private String domainName;

    @Column(columnDefinition = "varchar(127) DEFAULT '' COMMENT 'EMR中的表名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment(value = "EMR中的表名")
    private String tableName;

    /**
     * -1 in the database when no script configuration is linked.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '脚本配置ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "脚本配置ID")
    @Index()
    private Integer scriptId;

    /**
     * relateToConfig always resets this to -1.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '强关联的记录ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "强关联的记录ID")
    private Integer linkedId;

    /**
     * Ordering value defaulting to 1.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '1' COMMENT '排序值'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("1")
    @ColumnComment(value = "排序值")
    private Integer position;

    /**
     * config must be non-null, or the first getter call throws. Example: a config with projectId
     * 3, eventId 7 and hospitalId 12 yields a mapping with those three values, a null id and
     * linkedId -1; mappingType, domainName, tableName, scriptId and position stay as they were.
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
        // The getClass comparison makes an instance of a subclass never equal to a plain
        // DomainMapping.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DomainMapping that = (DomainMapping) o;
        // Example: project 3 with domain "lab" equals project 3 with domain "lab" even when one
        // has eventId 7 and the other eventId 9.
        return Objects.equals(projectId, that.projectId) &&
                Objects.equals(domainName, that.domainName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, keeping equal objects in the same bucket.
        return Objects.hash(projectId, domainName);
    }
}
