/*
 * Reads a user's active roles at two levels. System roles (role_type 1) are listed as
 * comma-separated ids in sys_user.role_id, and project roles (role_type 2) are listed in
 * sys_project_user.role_ids for one project. Both joins use MySQL FIND_IN_SET, so an id only
 * matches an exact element of the comma-separated list.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysRole;
import com.syrotro.station.main.common.vo.SysRoleVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysRoleMapper extends EmMapper<SysRole> {

	/**
	 * 获取用户的系统级角色
	 *
	 * @param userId 用户ID
	 * @return 角色列表
	 */
	@Select({
		"select r.* from sys_role r ",
		"join sys_user u on find_in_set(r.id, u.role_id) > 0 ",
		"where r.`status` = 1 and u.`status` = 1 and r.role_type = 1 and u.id = #{ userId } "
	})
	List<SysRoleVo> userSysRoles(@Param("userId") String userId);

	/**
	 * 获取用户的项目中的角色
	 *
	 * @param projectId 项目ID
	 * @param userId    用户ID
	 * @return 角色列表
	 */
	@Select({
		"select sr.* from sys_role sr ",
		"join sys_project_user pu on FIND_IN_SET(sr.id, pu.role_ids) > 0 ",
		"where sr.`status` = 1 and pu.`status` = 1 and sr.role_type = 2 ",
		"and pu.project_id = #{ projectId } and pu.user_id = #{ userId } "
	})
	List<SysRoleVo> userProjectRoles(@Param("projectId") Integer projectId, @Param("userId") String userId);

}
