/*
 * Reads the active field rows of one project from metadata_project_field, with no ordering and an
 * empty list when the project has none.
 */
package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.ProjectField;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目字段 Mapper 接口
 * </p>
 *
 */
public interface ProjectFieldMapper extends EmMapper<ProjectField> {

    @Select("select * from `metadata_project_field` where `status` = 1 and `project_id` = #{projectId} ")
    List<ProjectField> findByProjectId(@Param("projectId") Integer projectId);
}
