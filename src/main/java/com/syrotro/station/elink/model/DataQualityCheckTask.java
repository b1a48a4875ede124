/*
 * Persistent record of one data quality check task, stored in table etl_dq_check_task. JPA @Column
 * definitions and the actable annotations describe each MySQL column's type, length, default and
 * comment, and Lombok generates getters, setters and toString. The fields cover the task's scope
 * (project, event, hospital, admission date range), who leads and created it, its lifecycle (task
 * status, dispose status, progress, start and stop times, stop cause, executor IP) and a version
 * counter. The class has no logic of its own beyond that inherited from BaseDto.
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
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.station.core.mysql.model.BaseDto;

/**
 * 数据质控任务
 **/
@Table(name = "etl_dq_check_task")
@TableComment("数据质控任务")
@Getter
@Setter
@ToString
public class DataQualityCheckTask extends BaseDto{

    /**
     * Fixes the serialized form; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = -7759725621570400627L;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "项目ID")
    @Index()
    private Integer projectId;

    /**
     * Like projectId, -1 is the database-side default, but unlike projectId this column gets no
     * index.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "事件ID")
    private Integer eventId;

    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '事件名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment(value = "事件名称")
    private String eventName;

    /**
     * Together with projectId and eventId this narrows the task to one hospital, defaulting to -1
     * in the database.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '医院ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "医院ID")
    private Integer hospitalId;

    @Column(nullable = false, columnDefinition = "varchar(255) NOT NULL DEFAULT '' COMMENT '医院名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR)
    @DefaultValue("")
    @ColumnComment(value = "医院名称")
    private String hospitalName;

    /**
     * JSON output keeps only the date part, yyyy-MM-dd, although the column is a full timestamp.
     * The column is nullable, so the range start may be absent.
     */
    @JsonFormat(pattern = "yyyy-MM-dd")
    @Column(columnDefinition = "timestamp DEFAULT NULL COMMENT '入院时间(开始)'")
    @ColumnType(value = MySqlTypeConstant.TIMESTAMP)
    @ColumnComment(value = "入院时间(开始)")
    private Date beginInDatetime;

    /**
     * Upper bound of the admission range, with the same date-only JSON format and nullable column
     * as beginInDatetime.
     */
    @JsonFormat(pattern = "yyyy-MM-dd")
    @Column(columnDefinition = "timestamp DEFAULT NULL COMMENT '入院时间(结束)'")
    @ColumnType(value = MySqlTypeConstant.TIMESTAMP)
    @ColumnComment(value = "入院时间(结束)")
    private Date endInDatetime;

    /**
     * NOT NULL with no default value, so every insert must supply a leader ID or the database
     * rejects the row.
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(40) NOT NULL COMMENT '负责人ID'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 40)
    @ColumnComment(value = "负责人ID")
    private String leaderId;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '负责人名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "负责人名称")
    private String leaderName;

    /**
     * Also NOT NULL with no default, so the creator's name must be set before saving.
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '创建人名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "创建人名称")
    private String createrName;

    /**
     * Free-form string defaulting to 'created'; the code shown does not restrict its values.
     */
    @Column(nullable = false, columnDefinition = "varchar(63) NOT NULL DEFAULT 'created' COMMENT '任务状态'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("created")
    @ColumnComment(value = "任务状态")
    private String taskStatus;

    /**
     * The default 'fresh' is spelled like the DisposeStatus constant fresh.
     */
    @Column(nullable = false, columnDefinition = "varchar(63) NOT NULL DEFAULT 'fresh' COMMENT '处理状态'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("fresh")
    @ColumnComment(value = "处理状态")
    private String disposeStatus;

    /**
     * Defaults to 0; nothing in this class bounds its range.
     */
    @Column(nullable = false, columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '任务进度'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment(value = "任务进度")
    private Integer progress;

    @Column(nullable = false, columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '数据总量'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment(value = "数据总量")
    private Integer dataTotal;

    /**
     * Unlike the admission dates, JSON output keeps the time down to seconds; null until set.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @Column(columnDefinition = "timestamp DEFAULT NULL COMMENT '任务开始执行时间'")
    @ColumnType(value = MySqlTypeConstant.TIMESTAMP)
    @ColumnComment(value = "任务开始执行时间")
    private Date startDate;

    /**
     * Shares the stop, cancel and end moment in one nullable column, serialized to seconds like
     * startDate.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @Column(columnDefinition = "timestamp DEFAULT NULL COMMENT '任务结束/取消/停止时间'")
    @ColumnType(value = MySqlTypeConstant.TIMESTAMP)
    @ColumnComment(value = "任务结束/取消/停止时间")
    private Date stopDate;

    /**
     * Nullable with no default, so a task that never failed can leave it null.
     */
    @Column(columnDefinition = "text COMMENT '任务失败原因'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 1000)
    @ColumnComment(value = "任务失败原因")
    private String stopCause;

    /**
     * Defaults to an empty string rather than NULL when not supplied.
     */
    @Column(columnDefinition = "varchar(125) NOT NULL DEFAULT '' COMMENT '执行当前任务的服务器IP地址'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 125)
    @DefaultValue("")
    @ColumnComment(value = "执行当前任务的服务器IP地址")
    private String executorIp;

    /**
     * Nullable column whose default is an empty string.
     */
    @Column(columnDefinition = "varchar(500) DEFAULT '' COMMENT '备注'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment(value = "备注")
    private String remark;

    /**
     * Starts at 0 by default; the column comment labels it an optimistic lock.
     */
    @Column(nullable = false, columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '乐观锁'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment(value = "乐观锁")
    private Integer version;
}
