/*
 * MyBatis mapper for research_output_task_record that adds a download counter update and a
 * next-task lookup.
 */
package com.syrotro.station.research.mapper;

import com.syrotro.station.research.model.OutputTaskRecord;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.station.core.mysql.mybatis.EmMapper;

public interface OutputTaskRecordMapper extends EmMapper<OutputTaskRecord> {
  /**
   * Increments download in the database for every row with this filepath; the return value is the
   * affected row count, zero when none match.
   */
  @Update("update research_output_task_record set download = download+1 where filepath=#{filepath}")
  int updateDownloadByFielpath(@Param("filepath") String filepath);

  /**
   * Picks the oldest active record in the given task state by create_time, or null when there is
   * none.
   */
  @Select("select * from research_output_task_record where `status` = 1 and task_status = #{taskStatus} order by create_time asc limit 1")
  OutputTaskRecord selectOneByTaskStatus(@Param("taskStatus")String taskStatus);
}
