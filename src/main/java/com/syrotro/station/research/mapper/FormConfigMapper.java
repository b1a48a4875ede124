/*
 * MyBatis mapper for research_form_config that adds two hand-written queries to the operations
 * inherited from EmMapper.
 */
package com.syrotro.station.research.mapper;

import com.syrotro.station.research.model.FormConfig;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;
import org.station.core.tool.dic.TreeDicItem;

public interface FormConfigMapper extends EmMapper<FormConfig> {
    /**
     * Reads only the version column of one form config, and returns null when no row has that id.
     */
    @Select("select `version` from `research_form_config` where `id` = #{id}")
    String versionById(@Param("id") Integer id);

    /**
     * Shapes each form config as a TreeDicItem, with code from form_type, label from form_name,
     * value from id and the other fields null; a null projectId drops the filter and lists every
     * project's forms, ordered by id.
     */
    @Select("<script>" +
            "\nSELECT `form_type` as `code`, `form_name` as `label`, id as `value`," +
            "\nNULL as `content`, NULL as `remark`, NULL as `children`" +
            "\nFROM `research_form_config`" +
            "\nwhere 1= 1" +
            "\n<if test='projectId != null'>" +
            "\nand `project_id` = #{projectId}" +
            "\n</if>" +
            "\norder by `id` asc" +
            "\n</script>\n")
    List<TreeDicItem> selectDicItemsByProjectId(@Param("projectId") Integer projectId);
}
