/*
 * Reads the searchable fields configured for a project, together with their table display names.
 */
package com.syrotro.station.esource.common.mapper;

import com.syrotro.station.esource.common.model.EsourceEmrField;
import com.syrotro.station.esource.common.vo.EsourceEmrFieldVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface EsourceEmrFieldMapper extends EmMapper<EsourceEmrField> {
    /**
     * find_in_set matches a field listed in the comma-separated search_fields, e.g. "age" in
     * "name,age". The project_id condition in WHERE drops fields with no project row. A parent
     * table name keeps both its child tables and the parent itself, and results follow the
     * project's display order.
     */
    @Select({
            "<script>",
            "select f.*,t.table_display_name,p.parent_table_name,p.display_order as tableDisplayOrder  from esource_emr_field f\n",
            "left join esource_emr_table t on t.table_name = f.table_name and t.`status` = 1 \n",
            "left join esource_project_field p on find_in_set(f.field_name,p.search_fields) and f.table_name = p.table_name and p.`status` = 1 \n",
            "where f.`status` = 1  and p.project_id = #{ projectId } \n",
            "<if test='parentTableName != null and parentTableName != \"\"'>",
            "and ( p.parent_table_name = #{ parentTableName } or p.table_name = #{ parentTableName } )",
            "</if>",
            " order by p.display_order",
            "</script>"
    })
    List<EsourceEmrFieldVo> emrSearchFields(@Param("projectId") Integer projectId, @Param("parentTableName") String parentTableName);
}
