/*
 * Permission checks that answer whether a user holds an action through an active role.
 * checkByAction covers system roles (role_type 1) held via sys_user.role_id.
 * checkByActionAndProject covers project roles (role_type 2) held in one project's
 * sys_project_user row. Both return EXISTS as a boolean.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysUser;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysUserMapper extends EmMapper<SysUser> {

	/**
	 * The action must equal one element of the comma-separated r.actions; for example "edit"
	 * matches "view,edit" but not "editAll".
	 */
	@Select({"<script>",
		"select EXISTS ( ",
		"select u.id from sys_user u ",
		"join sys_role r on FIND_IN_SET(r.id, u.role_id) > 0 ",
		"where r.`status` = 1 and u.`status` = 1 and r.role_type = 1 and FIND_IN_SET(#{action}, r.actions) > 0 ",
		"and u.id = #{userId} ",
		")",
		"</script>"
	})
	boolean checkByAction(@Param("userId") String userId, @Param("action") String action);

	/**
	 * Here u aliases sys_project_user, so the status test is on the membership row and not on the
	 * user account.
	 */
	@Select({"<script>",
		"select EXISTS ( ",
		"select u.id from sys_project_user u ",
		"join sys_role r on FIND_IN_SET(r.id, u.role_ids) > 0 ",
		"where r.`status` = 1 and u.`status` = 1 and r.role_type = 2 ",
		"and u.project_id = #{projectId} and u.user_id = #{userId} and FIND_IN_SET(#{action}, r.actions) > 0 ",
		")",
		"</script>"
	})
	boolean checkByActionAndProject(@Param("projectId") Integer projectId, @Param("userId") String userId,
		@Param("action") String action);

}
