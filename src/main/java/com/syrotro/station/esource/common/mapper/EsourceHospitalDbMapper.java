/*
 * Lists links between hospitals and stored databases, with the database name, host, port and
 * hospital title.
 */
package com.syrotro.station.esource.common.mapper;

import com.syrotro.station.esource.common.model.EsourceHospitalDb;
import com.syrotro.station.esource.common.vo.EsourceHospitalDbVo;

import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface EsourceHospitalDbMapper extends EmMapper<EsourceHospitalDb> {
    /**
     * The inner joins return a link only when its database record, instance and hospital all
     * exist. The link, database and hospital must be active (status 1), while the instance's
     * status is not checked. Hospital name and database name match as substrings.
     */
    @Select({
            "<script>",
            "SELECT hd.*, d.`db_database`, ce.`db_host`, ce.`db_port`, h.`title` as hospitalName FROM esource_hospital_db hd ",
            "join esource_emr_db d on d.id = hd.emr_db_id ",
            "join esource_instance ce on d.instance_id = ce.id ",
            "join sys_hospital h on h.id = hd.hospital_id ",
            "where d.`status` = 1 and hd.`status` = 1 and h.`status` = 1 ",
            "<if test='id != null'>",
            "AND hd.`id` = #{ id }  ",
            "</if>",
            "<if test='hospitalId != null and hospitalId != \"\"'>",
            "AND hd.`hospital_id` = #{ hospitalId }  ",
            "</if>",
            "<if test='hospitalName != null and hospitalName != \"\"'>",
            "AND h.`title` like concat('%', #{ hospitalName },'%' )  ",
            "</if>",
            "<if test='dbDatabase != null and dbDatabase != \"\"'>",
            "AND d.`db_database` like concat('%', #{ dbDatabase },'%' )  ",
            "</if>",
            "</script>"
    })
    List<EsourceHospitalDbVo> findhosptitalDbs(EsourceHospitalDbVo query);
}
