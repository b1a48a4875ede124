/*
 * Persistent entity for the etl_project_manage_task table, recording one batch-processing task for
 * a project, event and hospital. It keeps the task's type and status, its start and stop times,
 * how much data it has completed, its parameters as JSON and the reason it failed. Its columns
 * carry no columnDefinition, so their types, lengths and defaults come only from the ColumnType
 * and DefaultValue annotations.
 */
package com.syrotro.station.elink.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * ProjectManageTask
 * 项目数据批处理任务
 */
@Getter
@Setter
@Entity
@Table(name = "etl_project_manage_task")
@TableComment("项目数据批处理任务")
public class ProjectManageTask extends BaseDto {
    private static final long serialVersionUID = 1L;

    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;

    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    private Integer eventId;

    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("医院ID")
    private Integer hospitalId;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("")
    @ColumnComment("任务类型")
    private String taskType;

    /**
     * Both timestamps are written to and read from JSON as "yyyy-MM-dd HH:mm:ss".
     */
    @Column
    @ColumnType(MySqlTypeConstant.TIMESTAMP)
    @ColumnComment("任务开始执行时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date startDate;

    /**
     * Set when the task ends, is cancelled or is stopped.
     */
    @Column
    @ColumnType(MySqlTypeConstant.TIMESTAMP)
    @ColumnComment("任务结束/取消/停止时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date stopDate;

    /**
     * Amount of data processed so far, starting at 0.
     */
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("数据完成量")
    private Integer doneCount;

    /**
     * Starts as "created" and is indexed, so tasks can be looked up by status.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("created")
    @ColumnComment("任务状态")
    @Index
    private String taskStatus;

    /**
     * Task parameters as a JSON string of at most 2000 characters.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 2000)
    @ColumnComment("参数json")
    private String paramJson;

    /**
     * Failure reason, at most 1000 characters.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 1000)
    @ColumnComment("任务失败原因")
    private String errMsg;
}
