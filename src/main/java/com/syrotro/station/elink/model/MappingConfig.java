/*
 * Persistent entity for the etl_mapping_config table, one data-mapping configuration scoped by
 * project, hospital and event, with their display names, a link to a filter-parameter record, a
 * data source type and a status. FieldMapping.relateToConfig reads its projectId, eventId and
 * hospitalId to scope field mappings to it.
 */
package com.syrotro.station.elink.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * MappingConfig
 * 数据映射配置
 */
@Getter
@Setter
@Entity
@Table(name = "etl_mapping_config")
@TableComment(value = "数据映射配置")
public class MappingConfig extends BaseDto {
    private static final long serialVersionUID = -8561465842198296496L;

    /**
     * The project, hospital and event ids each have a separate single-column index and default to
     * -1.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index()
    private Integer projectId;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '医院ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("医院ID")
    @Index()
    private Integer hospitalId;

    /**
     * The columnDefinition fixes this column at varchar(255), while the ColumnType annotation
     * gives no length.
     */
    @Column(nullable = false, columnDefinition = "varchar(255) NOT NULL DEFAULT '' COMMENT '医院名称'")
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @DefaultValue("")
    @ColumnComment("医院名称")
    private String hospitalName;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    @Index()
    private Integer eventId;

    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '事件名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("事件名称")
    private String eventName;

    /**
     * Id of the related record in the filter-parameter configuration table; -1 by default.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '筛选参数配置表关联ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("筛选参数配置表关联ID")
    private Integer filterId;

    /**
     * Data source type, set to "history" when no value is given.
     */
    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT 'history' COMMENT '数据源类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("history")
    @ColumnComment("数据源类型")
    private String diseaseType;

    /**
     * Stored as a string rather than a number; the default status is "1" and, with no NOT NULL,
     * the column may hold NULL.
     */
    @Column(columnDefinition = "varchar(63) DEFAULT '1' COMMENT '数据状态'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("1")
    @ColumnComment("数据状态")
    private String dataStatus;
}
