/*
 * Queries standardization tasks against the mapping configs of hospitals and events.
 * listHospitalEvents finds configs still without an active task for a given dn, fn and rule.
 * listRuleTasks lists existing tasks together with their config's hospital and event details.
 */
package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.TerminologyTask;
import com.syrotro.station.metadata.vo.HospitalEventQuery;
import com.syrotro.station.metadata.vo.HospitalEventVo;
import com.syrotro.station.metadata.vo.TerminologyTaskVo;

import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 字段标准化配置任务 Mapper 接口
 * </p>
 *
 */
public interface TerminologyTaskMapper extends EmMapper<TerminologyTask> {

    /**
     * The subquery picks active tasks for exactly this dn, fn and ruleId, and t.id is null keeps
     * configs that have none; a null in any of the three matches no task, so every active config
     * in the project passes. hospitalId and eventId filter exactly, hospitalName by substring.
     */
    @Select({"<script>",
            "select h.id, h.project_id, h.hospital_id, h.hospital_name, h.event_id, h.event_name from etl_mapping_config h ",
            "left join (select * from metadata_terminology_task where dn = #{dn} and fn = #{fn} and rule_id = #{ruleId} and `status` = 1) t on t.config_id = h.id ",
            "where h.project_id = #{projectId} and h.`status` = 1 and t.id is null",
            "<if test='hospitalId!=null'>",
            "  and h.`hospital_id` = #{hospitalId} ",
            "</if>",
            "<if test='eventId!=null'>",
            "  and h.`event_id` = #{eventId} ",
            "</if>",
            "<if test='hospitalName!=null'>",
            "  and h.`hospital_name` like CONCAT('%', #{hospitalName}, '%') ",
            "</if>",
            "</script>"})
    List<HospitalEventVo> listHospitalEvents(HospitalEventQuery query);

    /**
     * Only projectId is required; each other non-null property adds an exact match. The left join
     * keeps tasks whose config_id finds no config row, with the hospital and event columns null,
     * and the newest tasks come first.
     */
    @Select({"<script>",
            "select t.*, h.hospital_id, h.hospital_name, h.event_id, h.event_name ",
            "from metadata_terminology_task t ",
            "left join etl_mapping_config h on h.id = t.config_id ",
            "where t.project_id = #{projectId} ",
            "<if test='configId!=null'>",
            "  and t.config_id = #{configId} ",
            "</if>",
            "<if test='dn!=null'>",
            "  and t.dn = #{dn} ",
            "</if>",
            "<if test='fn!=null'>",
            "  and t.fn = #{fn} ",
            "</if>",
            "<if test='leaderId!=null'>",
            "  and t.leader_id = #{leaderId} ",
            "</if>",
            "<if test='createrId!=null'>",
            "  and t.creater_id = #{createrId} ",
            "</if>",
            "<if test='taskStatus!=null'>",
            "  and t.task_status = #{taskStatus} ",
            "</if>",
            "order by t.create_time desc",
            "</script>"})
    List<TerminologyTaskVo> listRuleTasks(TerminologyTaskVo query);

}
