/*
 * Records one transformation entry in etl_transform_history. Each entry is tied to a project,
 * event and hospital and to the EMR database name, and holds the patient, medical-history and
 * admission identifiers. It extends BaseIdDto rather than BaseDto and declares its own creation
 * time and creating-user columns. The of factory fills only the four scoping fields; the
 * identifier, time and user fields are set by the caller afterwards.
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

import org.station.core.mysql.model.BaseIdDto;

@Getter
@Setter
@Entity
@Table(name = "etl_transform_history")
public class TransformHistory extends BaseIdDto {
    private static final long serialVersionUID = 8516182054233155171L;

    /**
     * Indexed on its own, and also the leading column of the peh_dbname composite index declared
     * on emrDbName.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "项目ID")
    @Index
    private Integer projectId;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "事件ID")
    private Integer eventId;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '医院ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "医院ID")
    private Integer hospitalId;

    /**
     * The composite index covers project, event, hospital and database name in that order, so
     * queries that filter on a leading prefix of those columns can use it.
     */
    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT 'emrDB名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment(value = "emrDB名称")
    @Index(value = "peh_dbname", columns = {"project_id", "event_id", "hospital_id", "emr_db_name"})
    private String emrDbName;

    @Column(columnDefinition = "varchar(127) DEFAULT '' COMMENT '病史ID'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment(value = "病史ID")
    private String medicalHistoryId;

    @Column(columnDefinition = "varchar(127) DEFAULT '' COMMENT '患者ID'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment(value = "患者ID")
    private String patientId;

    @Column(columnDefinition = "varchar(127) DEFAULT '' COMMENT '住院号'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment(value = "住院号")
    private String admissionNumber;

    /**
     * Serialized to JSON as year-month-day hour:minute:second text; when an insert leaves the
     * column out, the database fills in the current timestamp.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @Column(columnDefinition = "timestamp DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间'")
    @ColumnType(MySqlTypeConstant.TIMESTAMP)
    @ColumnComment(value = "创建时间")
    private Date createTime;

    @Column(columnDefinition = "varchar(50) DEFAULT '-1' COMMENT '创建用户'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 50)
    @ColumnComment(value = "创建用户")
    private String createUser;

    /**
     * Sets only the four scoping fields and leaves every other field null until it is set.
     * emrDbName is passed through as given, with no length check against its 127-character column.
     */
    public static TransformHistory of(Integer projectId, Integer eventId, Integer hospitalId, String emrDbName) {
        TransformHistory entity = new TransformHistory();
        entity.setProjectId(projectId);
        entity.setEventId(eventId);
        entity.setHospitalId(hospitalId);
        entity.setEmrDbName(emrDbName);
        return entity;
    }
}
