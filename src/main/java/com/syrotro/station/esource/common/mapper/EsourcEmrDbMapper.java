/*
 * Queries stored per-instance database records joined with their instance's connection columns and
 * returns them as view objects.
 */
package com.syrotro.station.esource.common.mapper;

import com.syrotro.station.esource.common.model.EsourceEmrDb;
import com.syrotro.station.esource.common.vo.EsourceEmrDbVo;

import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface EsourcEmrDbMapper extends EmMapper<EsourceEmrDb> {
    /**
     * Each filter is added only when its field is set, and 1 = 1 lets every filter begin with AND.
     * The left join keeps records whose instance row is missing, with null host and credentials.
     * Database name and host match as substrings.
     */
    @Select({
            "<script>",
            " select emr.*, ce.db_host,ce.db_port,ce.db_user,ce.db_password ",
            " from esource_emr_db emr",
            " left join esource_instance ce on emr.instance_id = ce.id ",
            " where 1 = 1 ",
            "<if test='instanceId != null and instanceId != \"\"'>",
            " AND emr.`instance_id` = #{instanceId} ",
            "</if>",
            "<if test='dbDatabase != null and dbDatabase != \"\"'>",
            " AND emr.`db_database` like concat('%', #{ dbDatabase },'%' ) ",
            "</if>",
            "<if test='dbHost != null and dbHost != \"\"'>",
            " AND ce.`db_host` like concat('%', #{ dbHost },'%' ) ",
            "</if>",
            "<if test='dbPort != null and dbPort != \"\"'>",
            " AND ce.`db_port` = #{dbPort} ",
            "</if>",
            "<if test='status != null'>",
            " AND emr.`status` = #{ status } ",
            "</if>",
            "<if test='id != null'>",
            " AND emr.`id` = #{ id } ",
            "</if>",
            "</script>"
    })
    List<EsourceEmrDbVo> findEmrDbVoList(EsourceEmrDbVo query);

     /**
      * Exact-match lookup of active records. Requiring ce.status = 1 drops rows with no matching
      * instance, so the left join acts as an inner join here. With no filters set, it returns
      * every active record on every active instance.
      */
     @Select({
            "<script>",
            " select emr.*, ce.db_host,ce.db_port,ce.db_user,ce.db_password ",
            " from esource_emr_db emr",
            " left join esource_instance ce on emr.instance_id = ce.id ",
            " where emr.status = 1 and ce.status = 1 ",
            "<if test='dbHost != null and dbHost != \"\"'>",
            " AND ce.`db_host` = #{dbHost} ",
            "</if>",
             "<if test='dbPort != null and dbPort != \"\"'>",
             " AND ce.`db_port` = #{dbPort} ",
             "</if>",
             "<if test='dbDatabase != null and dbDatabase != \"\"'>",
             " AND emr.`db_database` = #{dbDatabase} ",
             "</if>",
            "</script>"
    })
    List<EsourceEmrDbVo> findEmrDbs(EsourceEmrDbVo query);
}
