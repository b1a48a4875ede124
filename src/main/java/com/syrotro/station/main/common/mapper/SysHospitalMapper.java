/*
 * MyBatis mapper for hospitals and for reference data read through the same interface: the adcode
 * geo table and the three-level China region table. Each select maps straight into the listed
 * model types.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.cache.GeoInfoCache;
import com.syrotro.station.main.cache.ZyChina3;
import com.syrotro.station.main.common.model.SysHospital;

import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysHospitalMapper extends EmMapper<SysHospital> {

  /**
   * Returns only hospital rows with status 1, stype 2 and is_test 0. The rows are grouped by
   * province code and carry just the id, title and region fields.
   */
  @Select("select h.id, h.title, h.prov_code, h.prov_name, h.city_code, h.city_name, h.area_code, h.area_name\n"
      + "from sys_hospital h\n"
      + "where h.`status` = 1 and h.`stype` = 2 and h.`is_test` = 0\n"
      + "order by h.prov_code\n")
  List<SysHospital> getAllRegions();

  @Select("select * from `sys_adcode_geo`")
  List<GeoInfoCache.GeoInfo> getAllGeoInfos();

  @Select("SELECT province_name, province_code, city_name, city_code, area_name, area_code "
      + "FROM `sys_zy_china3`")
  List<ZyChina3.C3Item> getAllChina3Item();

  /**
   * MAX over an empty table yields SQL NULL, so this returns null rather than 0 when no hospitals
   * exist.
   */
  @Select("select max(`id`) from `sys_hospital`")
  Integer maxHospitalId();
}
