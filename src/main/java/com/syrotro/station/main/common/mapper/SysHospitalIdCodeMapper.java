/*
 * MyBatis mapper for sys_hospital_id_code_rel, which links hospital codes to hospital IDs.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysHospitalIdCode;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysHospitalIdCodeMapper extends EmMapper<SysHospitalIdCode> {

  /**
   * Returns null when no row has the code. If several rows share it, MyBatis throws
   * TooManyResultsException because the return is a single value.
   */
  @Select("SELECT hospital_id FROM sys_hospital_id_code_rel where hospital_code = #{code}")
  Integer findHospitalIdByCode(@Param("code") String code);

  /**
   * Hard-deletes every row with the code.
   */
  @Delete("DELETE FROM sys_hospital_id_code_rel where hospital_code = #{code}")
  void removeByCode(@Param("code") String code);

}
