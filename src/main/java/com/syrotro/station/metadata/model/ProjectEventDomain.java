/*
 * Entity for table metadata_project_event_domain that records the label alias a project event
 * gives to one grouping domain, keyed by project id, event id and domain name; Lombok supplies the
 * accessors.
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
@Table(name = "metadata_project_event_domain")
@Getter
@Setter
public class ProjectEventDomain extends BaseDto {

    private static final long serialVersionUID = 5646917396163445232L;

    /**
     * The project and event ids both default to -1, and each has its own index.
     */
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
     * The named index project_event_idx lists project_id and event_id, so lookups by a project and
     * event pair can use it; domain_name itself is not one of its columns.
     */
    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '分组域名'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "分组域名")
    @Index(value = "project_event_idx", columns = {"project_id", "event_id"})
    private String domainName;

    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '中文别名'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "域中文别名")
    private String labelAlias;

}
