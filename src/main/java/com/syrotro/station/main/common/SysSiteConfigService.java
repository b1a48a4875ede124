/*
 * Looks up a site configuration by domain through its own SysSiteConfigMapper, and returns null
 * without querying when the domain is null or empty.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.mapper.SysSiteConfigMapper;
import com.syrotro.station.main.common.model.SysSiteConfig;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.station.core.mysql.service.IntIdService;

/**
 * 站点配置服务
 */
@Service
public class SysSiteConfigService extends IntIdService<SysSiteConfig> {

    /**
     * Declared with the concrete mapper type so getOneByDomain can be called without a cast.
     */
    @Autowired
    SysSiteConfigMapper mapper;

    /**
     * 通过域名获取站点信息
     *
     * @param domain 域名
     * @return SysSiteConfig
     */
    public SysSiteConfig getOneByDomain(String domain) {
        // With a single argument, this is true only for null or "".
        if (StringUtils.isAnyEmpty(domain)) {
            return null;
        }
        return this.mapper.getOneByDomain(domain);
    }
}
