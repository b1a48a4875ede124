/*
 * MyBatis mapper for project resources, adding a soft delete and a menu query.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysProjectResource;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysProjectResourceMapper extends EmMapper<SysProjectResource> {

  /**
   * Soft delete that sets status 0 on the resource and its direct children only; deeper
   * descendants keep their status. The return value is the number of rows changed.
   */
  @Update("update sys_project_resource set `status` = 0 where `id` = #{id} or `parent_id` = #{id}")
  int removeWithChild(@Param("id") Integer resourceId);

  /**
   * The category < 9 split matches the one SysProjectRoleMapper uses between its menu query and
   * its category = 9 query.
   */
  @Select("select * from sys_project_resource where `status` = 1 and `category` < 9 and `project_id` = #{projectId}")
  List<SysProjectResource> findMenusByProjectId(@Param("projectId") Integer projectId);
}
