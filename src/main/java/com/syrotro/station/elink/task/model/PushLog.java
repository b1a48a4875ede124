/*
 * Entity mapped to etl_doc_push_log. Each row records the project, event, hospital, root, base and
 * EMR ids, a batch number, a push status, a creation timestamp, total and mapping durations and a
 * free-text message. The JPA and table-generation annotations both map fields to columns and
 * declare the column types, lengths and indexes used when the table is created. Lombok supplies
 * the accessors, the constructors, toString and a builder. The only accessor written by hand is
 * the message getter, which trims its output.
 */
package com.syrotro.station.elink.task.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 推送任务的日志记录数据对象
 */
@Entity
@Table(name = "etl_doc_push_log")
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder(builderClassName = "Builder")
public class PushLog {

    /**
     * Primary key, stored as varchar(63), so an id longer than 63 characters does not fit the
     * column.
     */
    @Id
    @Column(nullable = false, unique = true, columnDefinition = "varchar(63) NOT NULL COMMENT '唯一ID'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("ID")
    private String id;
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("项目ID")
    private Integer projectId;

    /** 事件ID */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL COMMENT '事件ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("事件ID")
    private Integer eventId;

    /**
     * The composite index data_partition covers project_id, hospital_id and batch in that order.
     * It therefore serves lookups that filter from project_id leftward; a filter on batch alone
     * can use only the single-column batch index.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL COMMENT '医院ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("医院ID")
    @Index(value = "data_partition", columns = {"project_id", "hospital_id", "batch"})
    private Integer hospitalId;

    @Column(columnDefinition = "varchar(63) NOT NULL COMMENT '根数据ID'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("根数据ID")
    private String rootId;

    /**
     * Has its own index, so lookups by base ID avoid a full scan.
     */
    @Column(columnDefinition = "varchar(63) NOT NULL COMMENT '基础数据ID'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("基础数据ID")
    @Index
    private String baseId;

    @Column(columnDefinition = "varchar(63) NOT NULL COMMENT 'EMR库病史ID'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("EMR库病史ID")
    private String emrId;
    /**
     * 批次
     */
    @Column(nullable = false, columnDefinition = "bigint(20) NOT NULL COMMENT '批次'")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("批次")
    @Index
    private Long batch;

    /**
     * batchStatusInfo in the mapper groups rows by this value and counts them.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL COMMENT '推送状态'")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("推送状态")
    private Integer status;

    /**
     * The name is back-quoted so that the MySQL type word timestamp is read as a column name in
     * the generated SQL.
     */
    @Column(nullable = false, name = "`timestamp`")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("生成时间时间戳")
    private Long timestamp;

    /** 总耗时 */
    @Column(columnDefinition = "bigint(20) NOT NULL COMMENT '总耗时'")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("总耗时")
    private Long totalTime;

    @Column(columnDefinition = "bigint(20) NOT NULL COMMENT '映射阶段耗时'")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("映射阶段耗时")
    private Long mappingTime;

    /**
     * The column holds up to 250 characters, but the getter below returns at most 200 of them.
     */
    @Column(columnDefinition = "varchar(250) NOT NULL COMMENT '自定义信息'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 250)
    @ColumnComment("自定义信息")
    private String message;

    /** 自定义信息, 最多截取前200个字符 */
    public String getMessage() {
        // StringUtils.substring returns null for a null message and the whole string when it is
        // shorter than 200 characters; a 230-character message comes back as its first 200. The
        // field itself is not changed, and the Lombok toString goes through this getter, so it
        // shows the trimmed text too.
        return StringUtils.substring(message, 0, 200);
    }


}
