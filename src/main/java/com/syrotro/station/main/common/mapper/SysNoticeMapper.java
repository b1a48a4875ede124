/*
 * MyBatis mapper for notices and their per-user read logs. A notice counts as read by a user
 * exactly when a sys_notice_read_log row exists for that notice and create_user. The unread count
 * and the listing use the same left-join test, and insertReadLog creates the marker.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysNotice;
import com.syrotro.station.main.common.model.SysNoticeReadLog;
import com.syrotro.station.main.common.vo.SysNoticeVo;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysNoticeMapper extends EmMapper<SysNotice> {
  // 查找所有生效的通知中，我没有读的数量
  @Select("select count(t.id) from sys_notice t\n"
      + "left join sys_notice_read_log l on l.create_user = #{userId} and l.notice_id = t.id\n"
      + "where t.`project_id` = #{projectId}\n"
      + "and t.`scope_id` = #{scopeId}\n"
      + "and t.`status` = 1\n"
      + "and t.`active` = 1\n"
      + "and l.id is null\n")
  Integer countUnread(@Param("projectId") Integer projectId, @Param("scopeId") Integer scopeId, @Param("userId") String userId);

  /**
   * Returns null when the user has not read the notice. Because the return is one object, MyBatis
   * throws if more than one row matches the pair.
   */
  @Select({"select * from sys_notice_read_log ",
      "where notice_id = #{noticeId} and create_user = #{userId}" })
  SysNoticeReadLog findReadLog(@Param("noticeId") Integer noticeId, @Param("userId") String userId);

  /**
   * The insert does not check whether a row for this notice and user already exists; findReadLog
   * is the lookup for that. The return value is the affected row count.
   */
  @Insert("INSERT INTO `sys_notice_read_log` (`notice_id`,`create_user`,`status`) VALUES (#{noticeId}, #{userId}, 1) ")
  Integer insertReadLog(@Param("noticeId") Integer noticeId, @Param("userId") String userId);

  /**
   * Uses the same filters and join as countUnread, and read_state is 1 when a read-log row exists,
   * otherwise 0. With an empty or null title the title clause is skipped, so the number of
   * read_state 0 rows equals countUnread. A title such as "fee" matches any title containing it.
   * Results are ordered newest modify_time first.
   */
  @Select("<script>\n"
      + "select t.*, IF(l.id is null, 0, 1) read_state from sys_notice t\n"
      + "left join sys_notice_read_log l on l.create_user = #{userId} and l.notice_id = t.id\n"
      + "where t.`project_id` = #{projectId}\n"
      + "and t.`scope_id` = #{scopeId}\n"
      + "and t.`status` = 1\n"
      + "and t.`active` = 1\n"
      + "<if test='title != null and title != \"\"'>\n"
      + "  and t.`title` like concat('%', #{ title }, '%')\n"
      + "</if>\n"
      + "order by modify_time desc\n"
      + "</script>\n")
  List<SysNoticeVo> selectByUser(@Param("projectId") Integer projectId, @Param("scopeId") Integer scopeId, @Param("userId") String userId, @Param("title") String title);
}
