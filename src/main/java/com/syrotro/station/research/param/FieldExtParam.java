package com.syrotro.station.research.param;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.param.BasePermissionParam;

/**
 * Permission-scoped request naming one extension property.
 */
@Getter
@Setter
public class FieldExtParam extends BasePermissionParam {

    /**
     * 拓展属性名
     */
    private String extProp;
}
