/*
 * MyBatis mapper for research_stat_output_config that adds one query limited to configs linked to
 * a given user.
 */
package com.syrotro.station.research.mapper;

import com.syrotro.station.research.model.StatOutputConfig;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface StatOutputConfigMapper extends EmMapper<StatOutputConfig> {
    /**
     * The inner join to research_stat_output_user keeps only configs linked to userId, distinct
     * collapses duplicate links, and only id, project, event, name and remark are filled on each
     * result.
     */
    @Select("select distinct t.`id`, t.`project_id`, t.`event_id`, t.`name`, t.`remark`\n" +
            "from research_stat_output_config t\n" +
            "join research_stat_output_user s on s.config_id = t.id and s.user_id = #{userId}\n" +
            "where t.project_id = #{projectId}")
    List<StatOutputConfig> findAllByProject(@Param("projectId") Integer projectId, @Param("userId") String userId);
}
