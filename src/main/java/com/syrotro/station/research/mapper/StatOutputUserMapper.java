/*
 * MyBatis mapper for research_stat_output_user that adds a lookup of the users linked to one
 * config.
 */
package com.syrotro.station.research.mapper;

import com.syrotro.station.research.model.StatOutputUser;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface StatOutputUserMapper extends EmMapper<StatOutputUser> {
    /**
     * The left join with sys_user adds real_name and user_name; a link whose user id has no
     * sys_user row is still returned, with those names null.
     */
    @Select("select t.*, s.real_name, s.user_name\n" +
            "from research_stat_output_user t\n" +
            "left join sys_user s on s.id = t.user_id\n" +
            "where t.config_id = #{configId}")
    List<StatOutputUser> findLinkedUsers(@Param("configId") Integer configId);
}
