/*
 * Mapper for transform tasks, adding one lookup by name and status to the inherited EmMapper
 * operations.
 */
package com.syrotro.station.elink.mapper;

import com.syrotro.station.elink.model.TransformTask;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface TransformTaskMapper extends EmMapper<TransformTask> {

    /**
     * Picks the task with this name and status that has the oldest modify_time. Limit 1 keeps at
     * most one row, and MyBatis returns null when none match.
     */
    @Select({
            "select * from etl_transform_task where task_name = #{taskName} and task_status = #{taskStatus} order by modify_time asc limit 1"
    })
    public TransformTask selectOneByTaskName(@Param("taskName") String taskName, @Param("taskStatus") String taskStatus);

}
