/*
 * Maps one row of metadata_terminology_task, a task that runs a terminology rule against one field
 * of one group within a project and data config. Lombok generates the accessors for every field.
 * The status constants 1, 2 and 3 are the values documented for taskStatus, and its column
 * defaults to 1, so a row inserted without a status reads as TASK_CREATED. Project, rule and
 * config ids default to -1 in their column definitions. The composite dfr_idx index, though
 * declared on ruleId, spans dn, fn and rule_id, so it serves lookups that match a group domain
 * name, a field domain name and a rule together. For JSON, wantedTime is written as a date only
 * and actualTime as a full date and time.
 */
package com.syrotro.station.metadata.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 术语规则执行任务
 *
 */
@Getter
@Setter
@Table(name = "metadata_terminology_task")
public class TerminologyTask extends BaseDto{
    /**
     * Serialization version id; changing it stops instances that were serialized earlier from
     * being read back. The status constants below are shorts so they compare directly with the
     * Short taskStatus field, which is stored as a tinyint. A null taskStatus has no matching
     * constant, so check for null before unboxing it in a comparison.
     */
    private static final long serialVersionUID = 4217083175770481684L;

    /**
     * 任务创建
     */
    public static final short TASK_CREATED = 1;
    /**
     * 任务取消
     */
    public static final short TASK_CANCELED = 2;
    /**
     * 任务完成
     */
    public static final short TASK_DONE = 3;

    
    /**
     * 项目ID
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("项目ID")
    @DefaultValue("-1")
    @Index
    private Integer projectId;

    /**
     * 术语规则ID
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '术语规则ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("术语规则ID")
    @DefaultValue("-1")
    @Index(value = "dfr_idx", columns = { "dn", "fn", "rule_id" })
    private Integer ruleId;

    /**
     * 分组域名
     */
    @Column(columnDefinition = "VARCHAR(100) DEFAULT NULL COMMENT '分组域名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("分组域名")
    private String dn;

    /**
     * 分组中文名
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '分组名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("分组中文名")
    private String groupName;


    /**
     * 字段域名
     */
    @Column(columnDefinition = "VARCHAR(100) DEFAULT NULL COMMENT '字段名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("字段名")
    private String fn;

    /**
     * 字段中文名
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '字段中文名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("字段中文名")
    private String fieldName;

    /**
     *  数据配置ID
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '数据配置ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("数据配置ID")
    @DefaultValue("-1")
    private Integer configId;

    /**
     * 任务状态(1：创建，2：取消，3：完成)
     */
    @Column(nullable = false, columnDefinition = "tinyint NOT NULL DEFAULT '1' COMMENT '任务状态(1：创建，2：取消，3：完成)'")
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @ColumnComment("任务状态(1：创建，2：取消，3：完成)")
    @DefaultValue("1")
    private Short taskStatus;
    /**
     * 发布用户
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(40) NOT NULL DEFAULT '' COMMENT '发布用户ID'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 40)
    @ColumnComment("发布用户ID")
    private String createrId;

    /**
     * 负责人
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(40) NOT NULL DEFAULT '' COMMENT '负责人ID'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 40)
    @ColumnComment("负责人ID")
    private String leaderId;

    /**
     * 负责人名称
     */
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL DEFAULT '' COMMENT '负责人名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100) 
    @ColumnComment("负责人名称")
    private String leaderName;

    /**
     * 期望完成日期
     */
    @Column(columnDefinition="timestamp DEFAULT NULL COMMENT '期望完成日期'")
    @JsonFormat(pattern = "yyyy-MM-dd")
    @ColumnType(MySqlTypeConstant.TIMESTAMP)
    @ColumnComment("期望完成日期")
    private Date wantedTime;

    /**
     * 实际完成时间
     */
    @Column(columnDefinition="timestamp DEFAULT NULL COMMENT '实际完成时间'")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ColumnType(MySqlTypeConstant.TIMESTAMP)
    @ColumnComment("实际完成时间")
    private Date actualTime;

    /**
     * 任务说明
     */
    @Column(columnDefinition = "VARCHAR(255) DEFAULT '' COMMENT '任务说明'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR)
    @ColumnComment("任务说明")
    @DefaultValue("")
    private String instruction;

    /**
     * 负责人备注
     */
    @Column(columnDefinition = "VARCHAR(255) DEFAULT '' COMMENT '负责人备注'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR)
    @ColumnComment("负责人备注")
    @DefaultValue("")
    private String remark;

}
