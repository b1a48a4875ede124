/*
 * Maps a project to a named template and a version number in table metadata_project_template. Each
 * column carries both a JPA columnDefinition and the actable type, default and comment, so the DDL
 * facts appear twice per field. Unset numeric columns default to -1 and the name defaults to an
 * empty string.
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

@Entity
@Table(name = "metadata_project_template")
public class ProjectTemplate extends BaseDto {
    private static final long serialVersionUID = -2455973573887842175L;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    @Getter
    @Setter
    private Integer projectId;

    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '模版名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("模版名称")
    @Getter
    @Setter
    private String tagName;

    /**
     * Unlike the other two columns this one can be null, because the definition omits NOT NULL and
     * nullable is left at its default of true. It still defaults to -1.
     */
    @Column(columnDefinition = "BIGINT DEFAULT '-1' COMMENT '当前版本时间戳'")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @DefaultValue("-1")
    @ColumnComment("当前项目版本号")
    @Getter
    @Setter
    private Long projectVersion;

}
