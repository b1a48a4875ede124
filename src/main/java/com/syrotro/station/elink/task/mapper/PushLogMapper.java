/*
 * MyBatis mapper over the push-log table. To the inherited generic mapper it adds a count of rows
 * per status for one batch, and a statement that empties the whole table with truncate.
 */
package com.syrotro.station.elink.task.mapper;

import com.syrotro.station.elink.task.model.PushLog;
import com.syrotro.station.elink.task.model.StatusCountPair;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.station.core.mysql.mybatis.EmMapper;

public interface PushLogMapper extends EmMapper<PushLog> {

    /**
     * Returns one pair for each distinct status among the batch's rows, and an empty list for an
     * unknown batch. The WHERE clause uses only batch; projectId and hospitalId are bound but
     * never referenced, so rows from any project or hospital with that batch number are counted.
     */
    @Select({
            "SELECT `status`, COUNT(*) as `count` FROM etl_doc_push_log ",
            "WHERE batch = #{batch} group by `status`"
    })
    List<StatusCountPair> batchStatusInfo(@Param("projectId") Integer projectId,
                                                 @Param("hospitalId") Integer hospitalId, @Param("batch") Long batch);

    /**
     * 清空所有日志
     */
    @Update("truncate table etl_doc_push_log ")
    void clearAllLogs();
}
