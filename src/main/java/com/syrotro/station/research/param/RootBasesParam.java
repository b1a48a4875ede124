/*
 * Holds a root id and base id on top of the permission settings inherited from
 * BasePermissionParam.
 */
package com.syrotro.station.research.param;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.param.BasePermissionParam;

public class RootBasesParam extends BasePermissionParam {

    @Getter
    @Setter
    private String rootId;

    @Getter
    @Setter
    private String baseId;

}
