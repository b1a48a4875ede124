/*
 * Stores one generated snapshot of a project's structure as JSON in table
 * metadata_project_version. Each snapshot is keyed by project, event and version number. version
 * and projectJson are public fields, and Lombok also generates accessors for them, so callers may
 * use either route.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Table(name = "metadata_project_version")
@Entity
public class ProjectVersion extends BaseDto {
    private static final long serialVersionUID = -8670211860715836727L;

    /**
     * Defaults to -1 when unset. This single-column index is separate from the composite index
     * declared on version.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Getter
    @Setter
    @Index
    private Integer projectId;

    /**
     * Unlike projectId, the default here is 0, not -1, so a row with no event stored reads as
     * event 0.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '0' COMMENT '事件ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("事件ID")
    @Getter
    @Setter
    @Index
    private Integer eventId;

    /**
     * The composite index project_event_version spans project_id, event_id and version in that
     * order, even though it is declared on this field alone. Queries filtering by project, by
     * project and event, or by all three can use it.
     */
    @Column(nullable = false, columnDefinition = "BIGINT NOT NULL DEFAULT '-1' COMMENT '生成的版本号'")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @DefaultValue("-1")
    @ColumnComment("生成的版本号")
    @Getter
    @Setter
    @Index(value = "project_event_version", columns = {"project_id", "event_id", "version"})
    public Long version;

    /**
     * The column is NOT NULL with no default, so every insert must supply the JSON text. As
     * LONGTEXT it can hold up to about 4 GB.
     */
    @Column(nullable = false, columnDefinition = "LONGTEXT NOT NULL COMMENT '项目结构json字符串'")
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @Getter
    @Setter
    @ColumnComment("项目结构json字符串")
    public String projectJson;
}
