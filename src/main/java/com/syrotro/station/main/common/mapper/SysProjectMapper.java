/*
 * MyBatis mapper for projects. userProjectList returns active top-level projects (parent_id 0) in
 * which the user has an active membership row. DISTINCT collapses duplicates when the user has
 * several matching membership rows. An optional id filter applies, and a non-empty query.title
 * matches as a substring of either title or intro. Results are in ascending id order.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysProject;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysProjectMapper extends EmMapper<SysProject> {

  /**
   * 查找用户的项目列表
   *
   * @param userId 用户ID
   * @param query  查询对象
   * @return 用户项目列表
   */
  @Select("<script>\n" +
      "select distinct pr.* from sys_project pr\n" +
      "join sys_project_user pu on pu.project_id = pr.id\n" +
      "where pr.`status` = 1 and pr.`parent_id` = 0 and pu.`status` = 1 and pu.user_id = #{ userId }\n" +
      "<if test='query.id != null'>\n" +
      " AND pr.id = #{ query.id }\n" +
      "</if>\n" +
      "<if test='query.title != null and query.title != \"\"'>\n" +
      " AND (pr.`title` like concat('%', #{ query.title },'%' ) or pr.`intro` like concat('%', #{ query.title },'%' ) )\n" +
      "</if>\n" +
      "order by pr.id asc\n" +
      "</script>")
  List<SysProject> userProjectList(@Param("userId") String userId, @Param("query") SysProject query);
}
