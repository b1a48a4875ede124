/*
 * Maps one ETL transform task onto the MySQL table etl_transform_task, holding what the task
 * targets, its progress and its outcome. The targets are project, event and hospital ids, a filter
 * link and the source database name and host. The data window is either the create bounds or the
 * update bounds, chosen by dataFetch, plus a sort cursor. The run record covers the batch, start
 * and stop times, cost, counts, status, the executing server, the lock counter and the failure
 * text. Lombok generates the accessors, and JPA and the actable annotations both describe the same
 * columns.
 */
package com.syrotro.station.elink.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * Lombok adds a getter and setter for every field declared below, while the fields of BaseDto come
 * from the parent class.
 */
@Entity
@Table(name = "etl_transform_task")
@Getter
@Setter
public class TransformTask extends BaseDto {
    private static final long serialVersionUID = 3937808332197893992L;
    /**
     * ADD equals the dataFetch column default "add", so a row saved without an explicit dataFetch
     * compares equal to ADD.
     */
    public static final String ADD = "add";
    public static final String UPDATE = "update";
    /**
     * DEFAULT_START_VALUE is -1 as a Long, the same number the integer id columns default to. The
     * nullable window and cursor columns have no database default, so they stay null unless code
     * assigns them.
     */
    public static final Long DEFAULT_START_VALUE = -1L;

    @Column(nullable = false,
            columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;

    @Column(nullable = false,
            columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    @Index
    private Integer eventId;

    @Column(nullable = false,
            columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '医院ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("医院ID")
    @Index
    private Integer hospitalId;

    @Column(nullable = false,
            columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '筛选参数配置表关联ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("筛选参数配置表关联ID")
    private Integer filterId;

    /**
     * The index on taskName, like those on the ids and taskStatus, supports lookups by these
     * columns.
     */
    @Column(nullable = false,
            columnDefinition = "varchar(63) NOT NULL DEFAULT '' COMMENT '任务类型唯一标识名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("")
    @ColumnComment("任务类型唯一标识名")
    @Index
    private String taskName;

    @Column(nullable = false,
            columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT 'emrDB名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("emrDB名称")
    private String emrDbName;

    @Column(nullable = false,
            columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT 'emrDB实例地址'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("emrDB实例地址")
    private String emrDbHost;

    /**
     * The column comment calls diseaseType the data source type, and rows saved without one get
     * "history".
     */
    @Column(nullable = false,
            columnDefinition = "varchar(127) NOT NULL DEFAULT 'history' COMMENT '数据源类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("history")
    @ColumnComment("数据源类型")
    private String diseaseType;

    @Column(nullable = false,
            columnDefinition = "varchar(63) NOT NULL DEFAULT 'add' COMMENT '抓取新增或者更新的数据'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("add")
    @ColumnComment("抓取新增或者更新的数据")
    private String dataFetch;

    /**
     * The column comments pair createLeft and createRight as the bounds for new data and
     * updateLeft and updateRight as the bounds for updated data, matching the two dataFetch values
     * add and update.
     */
    @Column
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("新增数据的左边界值")
    private Long createLeft;

    @Column
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("新增数据的右边界值")
    private Long createRight;

    @Column
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("更新数据的左边界值")
    private Long updateLeft;

    @Column
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("更新数据的右边界值")
    private Long updateRight;

    @Column
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("排序字段游标值")
    private Long cursorValue;

    /**
     * The column comment describes the batch number as the current timestamp. BIGINT holds a
     * millisecond epoch value, since the width 11 only affects display.
     */
    @Column(nullable = false,
            columnDefinition = "bigint(11) NOT NULL DEFAULT '0' COMMENT '批次号'")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @DefaultValue("0")
    @ColumnComment("批次号:当前时间戳")
    private Long dataBatch;

    /**
     * Jackson writes and reads startDate and stopDate as "yyyy-MM-dd HH:mm:ss". Both columns
     * default to NULL, so they stay empty until a run starts or ends.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @Column(columnDefinition =
            "timestamp DEFAULT NULL COMMENT '任务开始执行时间'")
    @ColumnType(MySqlTypeConstant.TIMESTAMP)
    @ColumnComment("任务开始执行时间")
    private Date startDate;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @Column(columnDefinition =
            "timestamp DEFAULT NULL COMMENT '任务结束/取消/停止时间'")
    @ColumnType(MySqlTypeConstant.TIMESTAMP)
    @ColumnComment("任务结束/取消/停止时间")
    private Date stopDate;

    @Column(nullable = false,
            columnDefinition = "bigint(11) NOT NULL DEFAULT '0' COMMENT '记录耗时'")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @DefaultValue("0")
    @ColumnComment("记录耗时")
    private Long timeCost;

    /**
     * totalCount, doneCount and progress all start at 0, and nothing in this class derives
     * progress from the two counts.
     */
    @Column(nullable = false,
            columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '数据总量'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("数据总量")
    private Integer totalCount;

    @Column(nullable = false,
            columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '数据当前量'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("数据当前量")
    private Integer doneCount;

    @Column(nullable = false,
            columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '任务进度'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("任务进度")
    private Integer progress;

    /**
     * New rows default to the status "created".
     */
    @Column(nullable = false,
            columnDefinition = "varchar(63) NOT NULL DEFAULT 'created' COMMENT '任务状态'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("created")
    @ColumnComment("任务状态")
    @Index
    private String taskStatus;

    @Column(nullable = false,
            columnDefinition =
                    "varchar(125) NOT NULL DEFAULT '' COMMENT '执行当前任务的服务器IP地址'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 125)
    @DefaultValue("")
    @ColumnComment("执行当前任务的服务器IP地址")
    private String executorIp;

    @Column(nullable = false,
            columnDefinition = "int(11) NOT NULL DEFAULT '0' COMMENT '乐观锁'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("乐观锁")
    private Integer version;

    @Column(columnDefinition =
            "text COMMENT '任务失败原因'")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("任务失败原因")
    private String failCause;

    /**
     * Unlike most columns, remark and failCause are nullable. remark defaults to an empty string,
     * capped at 500 characters.
     */
    @Column(columnDefinition =
            "varchar(500) DEFAULT '' COMMENT '备注'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("备注")
    private String remark;
}
