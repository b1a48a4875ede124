package com.syrotro.station.main.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 系统视图配置数据
 *
 */
@Getter
@Setter
public class ViewConfig {
    /**
     * 授权账户
     */
    private String user;

    /**
     * 授权密码
     */
    private String pass;

    /**
     * 数据接口基础地址
     */
    private String baseUrl;
}
