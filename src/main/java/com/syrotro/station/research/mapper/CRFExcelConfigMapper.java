/*
 * MyBatis mapper for research_crf_excel_config rows that keeps the generic operations inherited
 * from EmMapper and adds one lookup joining in script text.
 */
package com.syrotro.station.research.mapper;

import com.syrotro.station.research.model.CRFExcelConfig;
import com.syrotro.station.research.vo.CRFExcelConfigVo;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface CRFExcelConfigMapper extends EmMapper<CRFExcelConfig> {
    /**
     * Returns the active (status 1) config for a project and event, with the linked
     * etl_script_info content as script_body; the left join still returns a config whose script_id
     * matches no script, with a null body, and more than one match makes MyBatis fail on this
     * single-object return.
     */
    @Select({
            "select m.*, s.content as script_body ",
            "from research_crf_excel_config m ",
            "left join etl_script_info s on s.id = m.script_id ",
            "where m.`status` = 1 ",
            "and m.project_id = #{projectId} ",
            "and m.event_id = #{eventId} "
    })
    CRFExcelConfigVo findByProjectAndEvent(@Param("projectId") Integer projectId,
                                           @Param("eventId") Integer eventId);


}
