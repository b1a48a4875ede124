/*
 * Bundles the site name, the site configuration record, the current domain and a mobile-login
 * flag, with Lombok-generated getters and setters.
 */
package com.syrotro.station.main.vo;

import com.syrotro.station.main.common.model.SysSiteConfig;

import lombok.Getter;
import lombok.Setter;

/**
 * 系统配置数据
 *
 */
@Getter
@Setter
public class SystemConfigVo {
    private String siteName;//站点名
    private SysSiteConfig siteConfig;//站点配置数据
    private String domain;//当前域名
    private Integer loginWithMobile;//是否使用手机号登录
}
