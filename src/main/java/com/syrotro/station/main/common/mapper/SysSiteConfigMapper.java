/*
 * Finds the active site configuration for a domain name.
 */
package com.syrotro.station.main.common.mapper;

import com.syrotro.station.main.common.model.SysSiteConfig;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

public interface SysSiteConfigMapper extends EmMapper<SysSiteConfig> {

	/**
	 * When several active rows share the domain, ORDER BY id LIMIT 1 returns the lowest id. No
	 * match yields null.
	 */
	@Select({
		"SELECT * FROM sys_site_config ",
		"WHERE domain=#{domain} AND `status` = 1  ORDER BY id LIMIT 1 "
	})
	SysSiteConfig getOneByDomain(@Param("domain") String domain);

}
