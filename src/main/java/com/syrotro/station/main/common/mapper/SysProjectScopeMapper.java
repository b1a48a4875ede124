/*
 * MyBatis mapper for project scopes, adding a lookup of the scope assigned to a user in a project.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysProjectScope;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysProjectScopeMapper extends EmMapper<SysProjectScope> {
  /**
   * The subquery must yield at most one row. Two active memberships for the same user and project
   * make MySQL reject it with a "more than one row" error. No membership, or a scope whose status
   * is not 1, gives null.
   */
  @Select("select t.id, t.content from sys_project_scope t\n"
      + "where t.`status` = 1\n"
      + "and t.id = (select scope_id from sys_project_user pu where pu.project_id = #{projectId} and pu.user_id = #{userId} and pu.`status` = 1)\n")
  SysProjectScope selectByUser(@Param("projectId") Integer projectId, @Param("userId") String userId);
}
