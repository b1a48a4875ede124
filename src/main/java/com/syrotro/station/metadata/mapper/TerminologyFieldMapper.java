/*
 * Returns a project's active standardization field settings for one hospital, each combined with
 * the columns of its linked rule.
 */
package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.TerminologyField;
import com.syrotro.station.metadata.vo.TerminologyFieldRuleVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目字段标准化配置 Mapper 接口
 * </p>
 *
 */
public interface TerminologyFieldMapper extends EmMapper<TerminologyField> {

    /**
     * The left join keeps a setting whose rule_id matches no rule row, with the rule columns left
     * null; inactive settings and other projects or hospitals are excluded.
     */
    @Select({"select m.*, r.`origin_id`, ",
            "r.`calc_level`, r.`specific`, r.`pre_units`, r.`source_level`, r.`source`, ",
            "r.`regular`, r.`classify`, r.`remark` ",
            "from metadata_terminology_field m ",
            "left join metadata_terminology_rule r on r.id = m.rule_id ",
            "where m.`status` = 1 ",
            "and m.project_id = #{projectId} ",
            "and m.hospital_id = #{hospitalId} ",
    })
    List<TerminologyFieldRuleVo> findAllByIds(@Param("projectId") Integer projectId,
                                              @Param("hospitalId") Integer hospitalId);
}
