/*
 * Persists one export task as a row of the research_output_task_record table, mapped through JPA
 * annotations and the column annotations that define the table, with Lombok generating the
 * accessors. Each row holds its project, the export type, the export parameters as a JSON string,
 * the stored file path and download count, start and stop times, a row total, a status string and
 * a version counter labelled as an optimistic lock. Dates serialize to JSON as yyyy-MM-dd HH:mm:ss
 * in GMT+8. Two transient date fields are read from incoming JSON only and are never stored.
 */
package com.syrotro.station.research.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;
import com.syrotro.station.elink.model.TaskStatus;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 导出任务
 */
@Getter
@Setter
@Entity
@Table(name = "research_output_task_record")
public class OutputTaskRecord extends BaseDto {

    private static final long serialVersionUID = 1L;

    /**
     * 项目ID
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;

    /**
     * 导出类型
     */
    @Column(nullable = false, columnDefinition = "varchar(63) NOT NULL DEFAULT '' COMMENT '导出类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("")
    @ColumnComment("导出类型")
    private String outputType;

    /**
     * 任务描述
     */
    @Column(columnDefinition = "varchar(255) COMMENT '任务描述'")
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @DefaultValue("")
    @ColumnComment("任务描述")
    private String taskDesc;

    /**
     * 参数JSON
     */
    @Column(nullable = false, columnDefinition = "text NOT NULL COMMENT '导出参数json字符串'")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("导出参数json字符串")
    private String paramJson;

    /**
     * 文件存储路径
     */
    @Column(columnDefinition = "varchar(255) DEFAULT '' COMMENT '文件存储路径'")
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @DefaultValue("")
    @ColumnComment("文件存储路径")
    private String filepath;

    /**
     * 文件下载次数
     */
    @Column(nullable = false, columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '文件下载次数'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("文件下载次数")
    private Integer download;

    /**
     * 任务开始执行时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @Column(columnDefinition = "timestamp DEFAULT NULL COMMENT '任务开始执行时间'")
    @ColumnType(MySqlTypeConstant.TIMESTAMP)
    @ColumnComment("任务开始执行时间")
    private Date startDate;

    /**
     * 任务结束/取消/停止时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @Column(columnDefinition = "timestamp DEFAULT NULL COMMENT '任务结束/取消/停止时间'")
    @ColumnType(MySqlTypeConstant.TIMESTAMP)
    @ColumnComment("任务结束/取消/停止时间")
    private Date stopDate;

    /**
     * 数据总量
     */
    @Column(nullable = false, columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '数据总量'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("数据总量")
    private Integer totalCount;

    /**
     * 任务状态
     */
    @Column(nullable = false, columnDefinition = "varchar(63) NOT NULL DEFAULT 'created' COMMENT '任务状态'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("created")
    @ColumnComment("任务状态")
    @Index
    private String taskStatus;

    /**
     * 乐观锁
     */
    @Column(nullable = false, columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '乐观锁'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("乐观锁")
    private Integer version;

    /**
     * 任务失败原因
     */
    @Column(columnDefinition = "text COMMENT '任务失败原因'")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("任务失败原因")
    private String failCause;

    /**
     * Not a column, and write-only for Jackson: it is read from incoming JSON but left out of
     * serialized output, and unlike startDate it is never saved.
     */
    @Transient
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private Date startTime;

    /**
     * Same input-only handling as startTime; it has no link to the stored stopDate.
     */
    @Transient
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private Date endTime;

    /**
     * True only when taskStatus equals the name of the TaskStatus.succeed constant. The comparison
     * is called on the constant, so a null status gives false instead of throwing. Any other
     * status, including the column default 'created', also gives false.
     */
    public boolean successed() {
        return TaskStatus.succeed.name().equals(taskStatus);
    }

}
