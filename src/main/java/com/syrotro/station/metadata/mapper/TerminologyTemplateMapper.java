/*
 * Searches active standardization templates, each joined with the columns of its rule, by optional
 * group and field name.
 */
package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.TerminologyTemplate;
import com.syrotro.station.metadata.vo.TerminologyTemplateRuleVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 项目字段标准化配置模板 Mapper 接口
 * </p>
 *
 */
public interface TerminologyTemplateMapper extends EmMapper<TerminologyTemplate> {

    /**
     * Each filter applies only when its parameter is non-null and matches by substring; an empty
     * string becomes like '%%', which accepts every non-null value. Templates whose rule_id finds
     * no rule keep null rule columns.
     */
    @Select({"<script>",
            "select m.*, r.`origin_id`, ",
            "r.`calc_level`, r.`specific`, r.`pre_units`, r.`source_level`, r.`source`, ",
            "r.`regular`, r.`classify`, r.`remark` ",
            "from metadata_terminology_template m ",
            "left join metadata_terminology_rule r on r.id = m.rule_id ",
            "where m.`status` = 1 ",
            "<if test='groupName != null'> ",
            "  and m.group_name like CONCAT('%', #{groupName}, '%') ",
            "</if> ",
            "<if test='fieldName != null'> ",
            "  and m.field_name like CONCAT('%', #{fieldName}, '%') ",
            "</if> ",
            "</script>"})
    List<TerminologyTemplateRuleVo> findTemplateRules(@Param("groupName") String groupName,
                                                      @Param("fieldName") String fieldName);
}
