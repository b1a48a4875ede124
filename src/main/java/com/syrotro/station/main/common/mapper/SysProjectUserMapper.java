/*
 * MyBatis mapper over project memberships in sys_project_user, inheriting generic entity
 * operations from EmMapper. The queries here read only rows whose status is 1. selectVoList and
 * findByProjectIdAndUserId add the member's scope codes from sys_project_scope. selectVoList also
 * adds profile fields from sys_user, and the two user-list queries return distinct sys_user rows
 * for a project.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysProjectUser;
import com.syrotro.station.main.common.model.SysUser;
import com.syrotro.station.main.common.vo.SysProjectUserVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysProjectUserMapper extends EmMapper<SysProjectUser> {

	/**
	 * Dynamic script query in which each filter is added only when its property is non-null, and
	 * string filters also only when non-empty. Both realName and userName match a substring of
	 * either real_name or user_name, so passing both requires both terms to match. The where
	 * clause tests su.status = 1, which drops memberships whose user row is missing or inactive,
	 * so that left join acts as an inner join. The scope join here has no status condition.
	 */
	@Select("<script>\n" +
		"select pu.project_id, pu.user_id, pu.role_ids, pu.sensitive_data,\n" +
		"pu.scope_id, pu.`scope_with_test`, pu.`scope_prov`, pu.`scope_city`, pu.`scope_area`, pu.`scope_hospital`,\n" +
		"pu.`main_hospital_id`, pu.id,\n" +
		"pu.create_time, pu.create_user, pu.modify_time, pu.modify_user, pu.`status`,\n" +
		"s.prov_codes, s.city_codes, s.area_codes, s.hospital_ids, s.hospital_id,\n" +
		"su.real_name, su.user_name, su.`phone`, su.`job_name`, su.`user_status`\n" +
		"from sys_project_user pu\n" +
		"left join sys_project_scope s on s.id = pu.scope_id\n" +
		"left join sys_user su on su.id = pu.user_id\n" +
		"where pu.`status` = 1 and su.`status` = 1\n" +
		"<if test='userId != null'>\n" +
		" AND pu.`user_id` = #{ userId }\n" +
		"</if>\n" +
		"<if test='projectId != null'>\n" +
		" AND pu.`project_id` = #{ projectId }\n" +
		"</if>\n" +
		"<if test='realName != null and realName != \"\"'>\n" +
		" AND (su.`real_name` like concat('%', #{ realName },'%' ) or su.`user_name` like concat('%', #{ realName },'%' ) )\n" +
		"</if>\n" +
		"<if test='userName != null and userName != \"\"'>\n" +
		" AND (su.`real_name` like concat('%', #{ userName },'%' ) or su.`user_name` like concat('%', #{ userName },'%' ) )\n" +
		"</if>\n" +
		"<if test='phone != null and phone != \"\"'>\n" +
		" AND su.`phone` like concat('%', #{ phone },'%' )\n" +
		"</if>\n" +
		"<if test='userStatus != null'>\n" +
		" AND su.`user_status` = #{ userStatus }\n" +
		"</if>\n" +
		"<if test='createUser != null and createUser != \"\"'>\n" +
		" AND pu.`create_user` = #{ createUser }\n" +
		"</if>\n" +
		"</script>\n")
	List<SysProjectUserVo> selectVoList(SysProjectUserVo query);

	/**
	 * distinct collapses repeated users, for example one user with two active membership rows in
	 * the project returns once. The su.status = 1 test removes memberships without an active user
	 * row.
	 */
	@Select({
		"select distinct su.* ",
		"from sys_project_user pu ",
		"left join sys_user su on su.id = pu.user_id ",
		"where pu.`status` = 1 and su.`status` = 1 and pu.`project_id` = #{ projectId } "
	})
	List<SysUser> allUsersInProject(@Param("projectId") Integer projectId);

	/**
	 * With no sys_user join, the membership is returned even when the user is inactive. The scope
	 * status test sits in the ON clause, so an inactive scope leaves the scope columns null
	 * instead of dropping the row. A list is returned because several active rows may match the
	 * pair.
	 */
	@Select("select pu.project_id, pu.user_id, pu.role_ids, pu.sensitive_data,\n" +
		"pu.scope_id, pu.`scope_with_test`, pu.`scope_prov`, pu.`scope_city`, pu.`scope_area`, pu.`scope_hospital`,\n" +
		"pu.`main_hospital_id`, pu.id,\n" +
		"pu.create_time, pu.create_user, pu.modify_time, pu.modify_user, pu.`status`,\n" +
		"s.prov_codes, s.city_codes, s.area_codes, s.hospital_ids, s.hospital_id\n" +
		"from sys_project_user pu\n" +
		"left join sys_project_scope s on s.id = pu.scope_id and s.`status` = 1\n" +
		"where pu.`status` = 1\n" +
		"and pu.`project_id` = #{ projectId }\n" +
		"and pu.`user_id` = #{ userId }\n")
	List<SysProjectUser> findByProjectIdAndUserId(@Param("projectId") Integer projectId, @Param("userId") String userId);

	/**
	 * 查询指定项目中拥有指定角色的用户
	 * @param projectId	项目ID
	 * @param roleId	角色ID
	 * @return	用户列表
	 */
	@Select("select distinct su.*\n" +
		"from sys_project_user pu\n" +
		"left join sys_user su on su.id = pu.user_id\n" +
		"where pu.`status` = 1 and su.`status` = 1\n" +
		"and pu.`project_id` = #{ projectId }\n" +
		"and FIND_IN_SET(#{ roleId }, pu.role_ids)\n")
	List<SysUser> findByProjectIdAndRoleId(@Param("projectId") Integer projectId, @Param("roleId") Integer roleId);

}
