/*
 * MyBatis mapper for the hospitals assigned to a user within projects. It offers a detailed
 * listing with user and hospital names and a distinct list of the hospitals a user has in one
 * project.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysProjectUserHospital;
import com.syrotro.station.main.common.vo.SysProjectUserHospitalVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysProjectUserHospitalMapper extends EmMapper<SysProjectUserHospital> {

  /**
   * Only rows for vo.userId with status 1 are returned, so a null userId matches nothing.
   * projectId filters when non-null, and hospitalId filters only when greater than 0, so 0 or null
   * lists every hospital. The left joins keep assignments whose user or hospital row is missing,
   * with null names.
   */
  @Select({"<script>\n" +
      "select uh.id, uh.project_id, uh.user_id, uh.hospital_id,\n" +
      "uh.branch_name, uh.dept_name, uh.ward_name,\n"
      + "su.real_name, su.user_name, hos.title as hospital_name\n"
      + "from sys_project_user_hospital uh\n"
      + "left join sys_user su on su.id = uh.user_id\n"
      + "left join sys_hospital hos on hos.id = uh.hospital_id\n"
      + "where uh.`status` = 1 AND uh.`user_id` = #{ userId }\n"
      +"<if test='projectId != null'>\n"
      +" AND uh.`project_id` = #{ projectId }\n"
      +"</if>\n"
      +"<if test='hospitalId != null and hospitalId > 0 '>\n"
      +" AND uh.`hospital_id` = #{ hospitalId }\n"
      +"</if>\n"
      +"</script>"})
  List<SysProjectUserHospitalVo> selectVoList(SysProjectUserHospitalVo vo);


  /**
   * DISTINCT reduces several assignment rows for one hospital, such as different branches,
   * departments or wards, to a single entry. hos.status = 1 in WHERE drops assignments whose
   * hospital is inactive or missing.
   */
  @Select({"<script>\n"
      +"select distinct uh.hospital_id, hos.title as hospital_name\n"
      +"from sys_project_user_hospital uh\n"
      +"left join sys_hospital hos on hos.id = uh.hospital_id\n"
      +"where uh.`status` = 1 and hos.`status` = 1\n"
      +"AND uh.`project_id` = #{ projectId }\n"
      +"AND uh.`user_id` = #{ userId }\n"
      +"</script>"})
  List<SysProjectUserHospitalVo> selectHospitalForUserInProject(@Param("projectId") Integer projectId, @Param("userId") String userId);

}
