/*
 * Role-based access queries and role maintenance for projects. A user's roles are the
 * comma-separated IDs in sys_project_user.role_ids, matched with FIND_IN_SET, so role_ids "3,7"
 * matches roles 3 and 7. Each role grants resources through sys_project_role_scope rows keyed by
 * resource code. The three resource lookups differ only in their category filter: below 9, exactly
 * 9, or none. Role maintenance consists of a soft delete by status, a hard delete of scope rows,
 * and a full overwrite of the permissions column.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysProjectResource;
import com.syrotro.station.main.common.model.SysProjectRole;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysProjectRoleMapper extends EmMapper<SysProjectRole> {

  /**
   * 查找用户的菜单资源列表
   *
   * @param projectId 项目ID
   * @param userId    用户ID
   * @return 菜单列表
   */
  @Select("select DISTINCT r.* from sys_project_resource r\n" +
      "join sys_project_role_scope s on r.project_id = s.project_id and r.`code` = s.resource_code\n" +
      "join sys_project_user u on s.project_id = u.project_id and FIND_IN_SET(s.role_id, u.role_ids)\n" +
      "where u.project_id = #{ projectId } and u.user_id = #{ userId }\n" +
      "and r.category < 9 and r.`status` = 1 and s.`status` = 1 and u.`status` = 1\n")
  List<SysProjectResource> findUserProjectMenus(@Param("projectId") Integer projectId, @Param("userId") String userId);

  /**
   * 查找用户角色名称列表
   *
   * @param projectId 项目ID
   * @param userId    用户ID
   * @param client    客户端类型
   * @return 角色列表
   */
  @Select("select r.`name` from sys_project_role r\n"
      + "join sys_project_user u on r.project_id = u.project_id and FIND_IN_SET(r.id, u.role_ids)\n"
      + "where r.project_id = #{ projectId } and u.user_id = #{ userId } and r.client_type = #{client}\n"
      + "and r.`status` = 1 and u.`status` = 1\n")
  List<String> findRoleNames(@Param("projectId") Integer projectId, @Param("userId") String userId, @Param("client") Integer client);

  /**
   * Uses the same joins as findUserProjectMenus but keeps only category = 9 resources. DISTINCT
   * collapses a resource granted by several of the user's roles. For example, with role_ids "3,7"
   * and both roles scoped to one code, that resource appears once.
   */
  @Select({"select DISTINCT r.* from sys_project_resource r\n" +
      "join sys_project_role_scope s on r.project_id = s.project_id and r.`code` = s.resource_code\n" +
      "join sys_project_user u on s.project_id = u.project_id and FIND_IN_SET(s.role_id, u.role_ids)\n" +
      "where u.project_id = #{ projectId } and u.user_id = #{ userId }\n" +
      "and r.category = 9 and r.`status` = 1 and s.`status` = 1 and u.`status` = 1\n"})
  List<SysProjectResource> findUserProjectResourse(@Param("projectId") Integer projectId, @Param("userId") String userId);

  /**
   * Has no category filter, so it returns resources of every category. The WHERE conditions on s
   * and u require matching rows, so the left joins act as inner joins.
   */
  @Select("select DISTINCT r.* from sys_project_resource r\n" +
      "left join sys_project_role_scope s on r.project_id = s.project_id and r.`code` = s.resource_code\n" +
      "left join sys_project_user u on s.project_id = u.project_id and FIND_IN_SET(s.role_id, u.role_ids)\n" +
      "where u.project_id = #{ projectId } and u.user_id = #{ userId }\n" +
      "and r.`status` = 1 and s.`status` = 1 and u.`status` = 1\n")
  List<SysProjectResource> findUserProjectPermission(@Param("projectId") Integer projectId, @Param("userId") String userId);

  /**
   * Returns true when any active scope of the user's roles has a resource_code starting with
   * action. For example, "sys:user" matches "sys:user:add". Any % or _ inside action acts as a
   * LIKE wildcard, and a null action makes the pattern NULL, so the result is false.
   */
  @Select("select EXISTS (\n" +
      "\tselect s.resource_code FROM sys_project_role_scope s\n" +
      "\tjoin sys_project_user u on s.project_id = u.project_id and FIND_IN_SET(s.role_id, u.role_ids)\n" +
      "  where u.project_id = #{ projectId } and u.user_id = #{ userId } and s.resource_code like CONCAT('', #{action}, '%')\n" +
      "  and s.`status` = 1 and u.`status` = 1\n" +
      ")\n")
  boolean checkByActionAndProject(@Param("projectId") Integer projectId, @Param("userId") String userId, @Param("action") String action);

  /**
   * Soft delete of this role row only. Child roles and the role's scope rows are left unchanged;
   * hasChildRole and removeScopeByRoleId deal with those.
   */
  @Update("update sys_project_role set `status` = 0 where `id` = #{id}")
  void removeById(@Param("id") Integer roleId);

  /**
   * Counts only children with status 1, so a role whose children are all soft-deleted reports
   * false.
   */
  @Select("select EXISTS ( select id FROM sys_project_role where parent_id = #{ id } and `status` = 1 )")
  boolean hasChildRole(@Param("id") Integer roleId);

  /**
   * Hard-deletes every scope row of the role regardless of status and returns how many were
   * removed.
   */
  @Delete("delete from sys_project_role_scope where `role_id` = #{roleId}")
  int removeScopeByRoleId(@Param("roleId") Integer roleId);

  /**
   * Replaces the whole permissions value with the given string; the old value is not merged.
   */
  @Update("update sys_project_role set `permissions` = #{permissions} where `id` = #{roleId}")
  void modifyPermissions(@Param("roleId") Integer roleId, @Param("permissions") String permissions);

}
