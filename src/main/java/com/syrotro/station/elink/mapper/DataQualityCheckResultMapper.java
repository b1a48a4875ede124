/*
 * Mapper for data quality check results, with one count query added to the inherited EmMapper
 * operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.DataQualityCheckResult;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface DataQualityCheckResultMapper extends EmMapper<DataQualityCheckResult> {

    /**
     * Counts one task's failed checks that are still 'fresh'. Both literals must match the stored
     * text exactly. A null taskId counts nothing, since '= NULL' is never true in SQL.
     */
    @Select({"SELECT COUNT(*) FROM etl_dq_check_result ",
            "WHERE task_id = #{taskId} AND dispose_status = 'fresh' AND check_status = 'FAIL'"})
    int countUnClosed(@Param("taskId") Integer taskId);
}
