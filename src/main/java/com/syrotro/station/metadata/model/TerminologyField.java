/*
 * Ties one form field to a terminology rule through ruleId, scoped by project, event and hospital.
 * The field is identified by its module, group and field display names, plus optional dn and fn
 * codes. equals and hashCode look only at the three display names. As a result, rows that differ
 * in project, event, hospital, rule, dn or fn but share those names count as equal. A HashSet of
 * these objects therefore keeps one entry per distinct name triple.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Table(name = "metadata_terminology_field")
public class TerminologyField extends BaseDto {
    private static final long serialVersionUID = 8611491414901552386L;

    /**
     * Indexed on its own, and it is also the leading column of the composite index declared on
     * hospitalId.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Getter
    @Setter
    @Index
    private Integer projectId;

    /**
     * Has no index of its own; it is reachable only as the second column of the composite index
     * project_event_hospital.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    @Getter
    @Setter
    private Integer eventId;

    /**
     * The composite index project_event_hospital is declared here but covers project_id, event_id
     * and hospital_id. A filter on project alone, or on project and event, can use its leading
     * columns.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '医院ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("医院ID")
    @Index(value = "project_event_hospital", columns = {"project_id", "event_id", "hospital_id"})
    @Getter
    @Setter
    private Integer hospitalId;

    /**
     * Defaults to -1 when no rule is set. This column is not indexed.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '术语规则ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("术语规则ID")
    @Getter
    @Setter
    private Integer ruleId;

    /**
     * The three name columns are NOT NULL without defaults, so each insert must supply them.
     * Together they are the identity used by equals.
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '模块名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("模块中文名")
    @Getter
    @Setter
    private String moduleName;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '分组名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("分组中文名")
    @Getter
    @Setter
    private String groupName;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '字段中文名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("字段中文名")
    @Getter
    @Setter
    private String fieldName;

    /**
     * dn and fn are the only columns in this class that accept NULL, and they default to it.
     */
    @Column(columnDefinition = "VARCHAR(100) DEFAULT NULL COMMENT '分组域名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("分组域名")
    @Getter
    @Setter
    private String dn;

    @Column(columnDefinition = "VARCHAR(100) DEFAULT NULL COMMENT '字段名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("字段名")
    @Getter
    @Setter
    private String fn;

    /**
     * Requires the exact same runtime class, so a subclass instance never equals this one.
     * Objects.equals makes two null names match. Example: fields with names A/B/C under projectId
     * 1 and projectId 2 are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TerminologyField that = (TerminologyField) o;
        return Objects.equals(moduleName, that.moduleName) && Objects.equals(groupName, that.groupName)
            && Objects.equals(fieldName, that.fieldName);
    }

    /**
     * Hashes the same three names that equals compares, which keeps equal objects consistent.
     * Changing a name after the object is placed in a HashSet leaves the entry under a stale hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(moduleName, groupName, fieldName);
    }


}
