/*
 * Persists one script process record in the etl_script_process table. Each record is scoped by
 * project, event and hospital, and points to the script configuration it runs, with its script
 * type, description and process type. The mybatis-actable annotations give the column types, NOT
 * NULL flags, defaults and indexes for that table. relateToConfig binds an instance to the scope
 * of a MappingConfig so it can be stored for that configuration.
 */
package com.syrotro.station.elink.model;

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

@Getter
@Setter
@Entity
@Table(name = "etl_script_process")
public class ScriptProcess extends BaseDto {

    private static final long serialVersionUID = 3285032905611982474L;

    /**
     * Has a single-column index of its own, and is also the leading column of the composite index
     * declared on hospitalId.
     */
    @Column
    @IsNotNull
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "项目ID")
    @Index
    private Integer projectId;

    @Column
    @IsNotNull
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "事件ID")
    @Index
    private Integer eventId;

    /**
     * 医院ID
     */
    @Column
    @IsNotNull
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "医院ID")
    @Index(value = "project_event_hospital", columns = {"project_id", "event_id", "hospital_id"})
    private Integer hospitalId;

    /**
     * 脚本ID
     */
    @Column
    @IsNotNull
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "脚本配置ID")
    @Index
    private Integer scriptId;

    /**
     * 强关联ID
     */
    @Column
    @IsNotNull
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment(value = "强关联的记录ID")
    private Integer linkedId;

    /**
     * 脚本类型
     */
    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
    @DefaultValue("")
    @ColumnComment(value = "脚本类型")
    private String scriptType;

    /**
     * 脚本描述
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @DefaultValue("")
    @ColumnComment(value = "脚本过程描述")
    private String scriptDesc;

    /**
     * 过程类型
     */
    @Column
    @IsNotNull
    @ColumnType(MySqlTypeConstant.TINYINT)
    @DefaultValue("2")
    @ColumnComment(value = "过程类型")
    private Integer processType;

    /**
     * Clears the id so the record carries no earlier row's key, then copies project, event and
     * hospital from the mapping config. scriptId, scriptType, scriptDesc and processType keep
     * whatever they already held, so the caller sets those separately.
     */
    public void relateToConfig(MappingConfig dto) {
        setId(null);
        setProjectId(dto.getProjectId());
        setEventId(dto.getEventId());
        setHospitalId(dto.getHospitalId());
        // -1 is the same value as the column default, so the record ends up with no strongly
        // linked row.
        setLinkedId(-1);
    }

}
