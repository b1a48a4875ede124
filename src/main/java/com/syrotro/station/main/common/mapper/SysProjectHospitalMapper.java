/*
 * MyBatis mapper for project-hospital links, which adds a filtered listing that attaches the
 * hospital title as hospitalName.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysProjectHospital;
import com.syrotro.station.main.common.vo.SysProjectHospitalVo;

import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysProjectHospitalMapper extends EmMapper<SysProjectHospital> {
  /**
   * The single vo argument supplies its properties directly. hospitalId and projectId filter only
   * when non-null, and hospitalName filters by substring only when non-empty. Although the
   * hospital is left-joined, su.status = 1 in WHERE drops links whose hospital is missing or
   * inactive, so the join acts as an inner join.
   */
  @Select({"<script>", "select  pu.*,su.title as hospitalName from sys_project_hospital pu\n",
      "left join sys_hospital su on su.id = pu.hospital_id\n",
      "where pu.`status` = 1 and su.`status` = 1 \n",
      "<if test='hospitalId != null'>", " AND pu.`hospital_id` = #{ hospitalId }  ",
      "</if>",
      "<if test='projectId != null'>", " AND pu.`project_id` = #{ projectId }  ",
      "</if>",
      "<if test='hospitalName != null and hospitalName != \"\"'>",
      " AND su.`title` like concat('%', #{ hospitalName },'%' )", "</if>",
      "</script>"})
  List<SysProjectHospitalVo> selectVoList(SysProjectHospitalVo vo);
}
