/*
 * Reads and updates field-level mapping rows in etl_field_mapping. It mirrors the domain mapping
 * queries but narrows them to a single field. findAllInConfig returns a project/event/hospital's
 * active mappings with script text joined from etl_script_info. findLinkableHospital,
 * updateScriptIdForLinked and findLinkedHospitals handle sharing one script across hospitals
 * through script_id and linked_id. All other access comes from the inherited EmMapper operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.FieldMapping;
import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.vo.FieldMappingVo;
import com.syrotro.station.elink.vo.LinkedHospital;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.station.core.mysql.mybatis.EmMapper;

public interface FieldMappingMapper extends EmMapper<FieldMapping> {

    /**
     * 查询所有配置的映射关系
     */
    @Select({"select m.*, s.content as script_body ",
            "from etl_field_mapping m ",
            "left join etl_script_info s on s.id = m.script_id ",
            "where m.`status` = 1 ",
            "and m.project_id = #{projectId} ",
            "and m.event_id = #{eventId} ",
            "and m.hospital_id = #{hospitalId} "
    })
    public List<FieldMappingVo> findAllInConfig(MappingConfig mappingConfig);

    /**
     * Matches on project, event, domain name and field name from the given FieldMapping. It keeps
     * only mapping_type 2 rows that have a positive script_id and linked_id -1. The WHERE test on
     * s.status removes rows that have no active etl_mapping_config entry.
     */
    @Select({"select m.id, m.hospital_id, s.hospital_name, m.script_id ",
            "from etl_field_mapping m ",
            "left join etl_mapping_config s on s.project_id = m.project_id and s.event_id = m.event_id and s.hospital_id = m.hospital_id ",
            "where m.`status` = 1 and s.`status` = 1 ",
            "and m.project_id = #{projectId} ",
            "and m.event_id = #{eventId} ",
            "and m.domain_name = #{domainName} ",
            "and m.field_name = #{fieldName} ",
            "and m.mapping_type = 2 ",
            "and m.script_id > 0 ",
            "and m.linked_id = -1 "
    })
    public List<LinkedHospital> findLinkableHospital(FieldMapping vo);

    /**
     * Sets scriptId on row linkedId and on each active row whose linked_id is linkedId, returning
     * how many rows changed. A linkedId that matches nothing changes no rows and returns 0.
     */
    @Update({"update etl_field_mapping set script_id = #{scriptId} ",
            "where `status` = 1 and ( id = #{linkedId} or linked_id = #{linkedId} ) "
    })
    public int updateScriptIdForLinked(@Param("scriptId") Integer scriptId, @Param("linkedId") Integer linkedId);

    /**
     * Returns each active field mapping that uses scriptId, with its hospital name and linked_id.
     * Rows whose config entry is missing or inactive are filtered out.
     */
    @Select({"select m.id, m.hospital_id, s.hospital_name, m.script_id, m.linked_id ",
            "from etl_field_mapping m ",
            "left join etl_mapping_config s on s.project_id = m.project_id and s.event_id = m.event_id and s.hospital_id = m.hospital_id ",
            "where m.`status` = 1 and s.`status` = 1 ",
            "and m.script_id = #{scriptId} "
    })
    public List<LinkedHospital> findLinkedHospitals(@Param("scriptId") Integer scriptId);

}
