package com.syrotro.station.elink.model;

/**
 * 处理状态
 **/
public enum DisposeStatus {
    /**
     * These names match the text stored in disposeStatus, default 'fresh'. Renaming a constant
     * breaks existing rows.
     */
    fresh,      //新建
    processing, //处理中
    succeed,    //已完成
    closed,     //已关闭
    failed      //失败
}
