/*
 * Entity for table metadata_project_event_info that describes one event of a project. It holds the
 * event's name, its data-source type, whether it is the main event, whether it is enabled and its
 * sort position. It also holds two version numbers, one linking it to a project version and one
 * for its own customised version. Columns are declared for both JPA and mybatis-actable, and
 * Lombok generates the accessors.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Entity
@Table(name = "metadata_project_event_info")
@Getter
@Setter
public class ProjectEventInfo extends BaseDto {

    private static final long serialVersionUID = -9121337553806650420L;
    @Column(columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'", nullable = false)
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue(value = "-1")
    @ColumnComment(value = "项目ID")
    @Index
    private Integer projectId;

    /**
     * Both version columns are BIGINT with -1 as the default, matching their Long fields.
     */
    @Column(columnDefinition = "BIGINT DEFAULT '-1' COMMENT '关联的项目版本号'", nullable = false)
    @ColumnType(MySqlTypeConstant.BIGINT)
    @DefaultValue(value = "-1")
    @ColumnComment(value = "关联的项目版本号")
    private Long projectVersion;

    @Column(columnDefinition = "BIGINT DEFAULT '-1' COMMENT '事件定制的项目版本号'", nullable = false)
    @ColumnType(MySqlTypeConstant.BIGINT)
    @DefaultValue(value = "-1")
    @ColumnComment(value = "事件定制的项目版本号")
    private Long eventVersion;

    @Column(columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '事件名称'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue(value = "")
    @ColumnComment(value = "事件名称")
    private String name;

    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue(value = "history")
    @ColumnComment(value = "数据源类型")
    private String diseaseType;

    /**
     * Backticks quote the column name. The Boolean is stored as TINYINT with a default of 0, that
     * is false.
     */
    @Column(name = "`main`")
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue(value = "0")
    @ColumnComment(value = "是否主要")
    private Boolean main;

    /**
     * Enabled flag held as a Short TINYINT that defaults to 1, unlike main, which is a Boolean.
     */
    @Column(columnDefinition = "tinyint NOT NULL DEFAULT '1' COMMENT '是否启用'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue(value = "1")
    @ColumnComment(value = "是否启用")
    private Short enabled;

    /**
     * Sort order of the event, defaulting to 1.
     */
    @Column(columnDefinition = "int(10) NOT NULL DEFAULT '1' COMMENT '事件排序'", nullable = false)
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue(value = "1")
    @ColumnComment(value = "事件排序")
    private Long position;

    @Column(columnDefinition = "VARCHAR(255) DEFAULT '' COMMENT '备注'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR)
    @DefaultValue(value = "")
    @ColumnComment(value = "备注")
    private String remark;
}
