package com.syrotro.station.elink.model;

/**
 * 执行模式
 **/
public enum ExecuteType {
    /**
     * Constant names are lower case, so any lookup by name must match that spelling exactly.
     */
    onetime,    //单次执行
    forever,    //永久执行
    testing     //测试执行
}
