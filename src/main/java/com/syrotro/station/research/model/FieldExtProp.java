package com.syrotro.station.research.model;

/**
 * 字段的扩展属性
 **/
public enum FieldExtProp {
    /**
     * Renaming or reordering constants changes their name() text and ordinals.
     */
    sensitive, //敏感属性
    unexport, //不导出
    patheader, //病理头
    hisheader, //his系统头
    localsearch, //列表检索
    localsort, //localsort排序
    autocomplete, //自动完成控件
    excludehosp
}
