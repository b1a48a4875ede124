/*
 * Reads and prunes the stored version numbers of one project and event.
 */
package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ProjectVersion;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目字段版本 Mapper 接口
 * </p>
 *
 */
public interface ProjectVersionMapper extends EmMapper<ProjectVersion> {

    /**
     * Skips the newest keep versions and returns the next one: with versions 50, 40, 30, 20 and
     * keep 2 the result is 30, and with keep 4 or more it is null.
     */
    @Select("select `version` from `metadata_project_version`\n" +
            "where `project_id` = #{projectId} and `event_id` = #{eventId}\n" +
            "ORDER BY `version` desc\n" +
            "limit #{keep}, 1\n")
    Long lastVersion(@Param("projectId") Integer projectId,
                     @Param("eventId") Integer eventId,
                     @Param("keep") Integer keep);

    /**
     * Deletes the given version and all older ones for the pair; passing the lastVersion result
     * leaves only the newest keep rows, and the number deleted is returned.
     */
    @Delete("delete from `metadata_project_version`\n" +
            "where `project_id` = #{projectId} and `event_id` = #{eventId} and `version` <= #{version}\n")
    int deleteByVersion(@Param("projectId") Integer projectId,
                        @Param("eventId") Integer eventId,
                        @Param("version") Long version);
}
