/*
 * Maps a project's settings row: name, type, feature list, database and index name, MySQL
 * partition count, ES shard count, ES field limit and current version number. The static prefix
 * helper picks the name prefix for a project's database or index from its type, with STUDY
 * projects getting STUDY_PREFIX and all others DB_PREFIX.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Entity
@Table(name = "metadata_project_info")
public class ProjectInfo extends BaseDto {

    public static final String PT_ALL = "ALL";
    public static final String PT_STUDY = "STUDY";
    public static final String DB_PREFIX = "doc_index_";
    public static final String STUDY_PREFIX = "study_index_";
    /**
     * 发布缓存前缀
     */
    @Deprecated
    public static final String CACHE_PREFIX = "project_release_cache";
    private static final long serialVersionUID = -6498522592844181318L;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT) @DefaultValue("-1") @ColumnComment("项目ID")
    @Index @Getter @Setter private Integer projectId;

    @Column(columnDefinition = "varchar(255) NOT NULL DEFAULT '' COMMENT '项目名'")
    @ColumnType(MySqlTypeConstant.VARCHAR) @DefaultValue("") @ColumnComment("项目名")
    @Getter @Setter private String projectName;

    /**
     * Project type, matched against PT_STUDY by prefix(); the annotation default is PT_ALL.
     */
    @Column(columnDefinition = "varchar(100) NOT NULL DEFAULT '' COMMENT '项目类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100) @DefaultValue(PT_ALL) @ColumnComment("项目类型")
    @Getter @Setter private String projectType;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500) @DefaultValue("") @ColumnComment("支持的特性")
    @Getter @Setter private String features;

    /**
     * Name used for the project's database and search index.
     */
    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '项目的数据库及索引名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127) @DefaultValue("") @ColumnComment("项目的数据库及索引名")
    @Getter @Setter private String dbName;

    /**
     * Number of MySQL table partitions; defaults to 1 and must not be null.
     */
    @Column(name = "`partitions`")
    @IsNotNull
    @ColumnType(MySqlTypeConstant.INT) @DefaultValue("1") @ColumnComment("mysql表分片数")
    @Getter @Setter private Integer partitions;

    /**
     * Number of ES shards for the project's index; defaults to 5 and must not be null.
     */
    @Column(name = "`shards`")
    @IsNotNull
    @ColumnType(MySqlTypeConstant.INT) @DefaultValue("5") @ColumnComment("es分片数")
    @Getter @Setter private Integer shards;

    /**
     * ES field count limit, defaulting to 1000.
     */
    @Column
    @ColumnType(MySqlTypeConstant.INT) @DefaultValue("1000") @ColumnComment("ES字段数限制")
    @Getter @Setter private Integer fieldLimit;

    /**
     * Current project version number; -1 by default.
     */
    @Column(columnDefinition = "BIGINT DEFAULT '-1' COMMENT '当前项目版本号'")
    @ColumnType(MySqlTypeConstant.BIGINT) @DefaultValue("-1") @ColumnComment("当前项目版本号")
    @Getter @Setter private Long projectVersion;

    /**
     * Chooses the name prefix for a project of the given type. Only an exact, case-sensitive match
     * of STUDY selects STUDY_PREFIX; "study", ALL, any other type and null all select DB_PREFIX.
     */
    public static String prefix(String projectType) {
        return Objects.equals(PT_STUDY, projectType) ? STUDY_PREFIX : DB_PREFIX;
    }
}
