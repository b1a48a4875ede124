/*
 * Queries script processor rows in etl_script_process, where process_type splits project-wide
 * processors (1) from per-config processors (2). findGlobalProcessInProject and
 * findMappingProcessInConfig return active rows with a positive script_id plus their script text
 * from etl_script_info. The per-config queries match the config's hospital and also any row whose
 * hospital_id is below 1. A config can therefore pick up rows that have no hospital as well as its
 * own. findInConfig returns the same type 2 rows without the script join or the script_id filter.
 * The last three queries handle script sharing through script_id and linked_id, as the mapping
 * mappers do.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.model.ScriptProcess;
import com.syrotro.station.elink.vo.LinkedHospital;
import com.syrotro.station.elink.vo.ScriptProcessVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.station.core.mysql.mybatis.EmMapper;

public interface ScriptProcessMapper extends EmMapper<ScriptProcess> {

    /**
     * 查询项目下的所有全局前后处理器
     */
    @Select({"select m.*, s.content as script_body ",
            "from etl_script_process m ",
            "left join etl_script_info s on s.id = m.script_id ",
            "where m.`status` = 1 and m.`process_type` = 1 and m.script_id > 0",
            "and m.project_id = #{projectId} "
    })
    public List<ScriptProcessVo> findGlobalProcessInProject(@Param("projectId") Integer projectId);

    /**
     * 查询所有配置对应的专属脚本处理器
     */
    @Select({"select m.*, s.content as script_body ",
            "from etl_script_process m ",
            "left join etl_script_info s on s.id = m.script_id ",
            "where m.`status` = 1 and m.`process_type` = 2 and m.script_id > 0",
            "and m.project_id = #{projectId} and m.event_id = #{eventId}",
            "and (m.hospital_id = #{hospitalId} or m.hospital_id < 1) "
    })
    public List<ScriptProcessVo> findMappingProcessInConfig(MappingConfig mappingConfig);

    /**
     * 查询所有配置对应的专属脚本处理器
     */
    @Select({"select m.* ",
            "from etl_script_process m ",
            "where m.`status` = 1 and m.`process_type` = 2",
            "and m.project_id = #{projectId} and m.event_id = #{eventId}",
            "and (m.hospital_id = #{hospitalId} or m.hospital_id < 1) "
    })
    public List<ScriptProcess> findInConfig(MappingConfig mappingConfig);

    /**
     * Finds type 2 processors of one project, event and script type that have a positive script_id
     * and are unlinked (linked_id -1). It also returns script_desc and the hospital name. Since
     * s.status = 1 sits in WHERE, processors whose hospital has no active etl_mapping_config row
     * are left out, including those with hospital_id below 1 unless such a config row exists.
     */
    @Select({"select m.id, m.hospital_id, m.script_desc, s.hospital_name, m.script_id ",
            "from etl_script_process m ",
            "left join etl_mapping_config s on s.project_id = m.project_id and s.event_id = m.event_id and s.hospital_id = m.hospital_id ",
            "where m.`status` = 1 and s.`status` = 1 and m.`process_type` = 2 ",
            "and m.project_id = #{projectId} ",
            "and m.event_id = #{eventId} ",
            "and m.script_type = #{scriptType} ",
            "and m.script_id > 0 ",
            "and m.linked_id = -1 "
    })
    public List<LinkedHospital> findLinkableHospital(ScriptProcess vo);

    /**
     * Gives scriptId to active row linkedId and to each active row that has linked_id = linkedId.
     * The return value is the count of updated rows; for example it is 3 when one source row has
     * two linked rows.
     */
    @Update({"update etl_script_process set script_id = #{scriptId} ",
            "where `status` = 1 and ( id = #{linkedId} or linked_id = #{linkedId} ) "
    })
    public int updateScriptIdForLinked(@Param("scriptId") Integer scriptId, @Param("linkedId") Integer linkedId);

    /**
     * Lists every active processor using scriptId, with hospital name and linked_id. Processors
     * without an active matching config row are not returned.
     */
    @Select({"select m.id, m.hospital_id, s.hospital_name, m.script_id, m.linked_id ",
            "from etl_script_process m ",
            "left join etl_mapping_config s on s.project_id = m.project_id and s.event_id = m.event_id and s.hospital_id = m.hospital_id ",
            "where m.`status` = 1 and s.`status` = 1 ",
            "and m.script_id = #{scriptId} "
    })
    public List<LinkedHospital> findLinkedHospitals(@Param("scriptId") Integer scriptId);
}
