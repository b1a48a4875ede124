/*
 * Entity for table metadata_project_event_field that stores, for each project and event, the label
 * alias of one field inside a grouping domain. The domain and field names combine into a dotted
 * unique name.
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

@Entity
@Table(name = "metadata_project_event_field")
@Getter
@Setter
public class ProjectEventField extends BaseDto {

    private static final long serialVersionUID = -4184661909175646756L;

    @Column(columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'", nullable = false)
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue(value = "-1")
    @ColumnComment(value = "项目ID")
    @Index
    private Integer projectId;

    @Column(columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'", nullable = false)
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue(value = "-1")
    @ColumnComment(value = "事件ID")
    @Index
    private Integer eventId;

    /**
     * As in the event-domain table, the composite index project_event_idx covers project_id and
     * event_id, not this column.
     */
    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '分组域名'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "分组域名")
    @Index(value = "project_event_idx", columns = {"project_id", "event_id"})
    private String domainName;

    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '字段名'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "字段名")
    private String fieldName;

    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '中文别名'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "中文别名")
    private String labelAlias;


    /**
     * Joins domainName and fieldName with a dot, so domain "visit" and field "date" give
     * "visit.date". String concatenation turns a null part into the text "null" instead of
     * failing.
     */
    public String uniqueName() {
        return domainName + "." + fieldName;
    }
}
