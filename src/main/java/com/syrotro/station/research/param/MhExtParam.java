/*
 * Holds a base id and domain name on top of the permission settings inherited from
 * BasePermissionParam.
 */
package com.syrotro.station.research.param;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.param.BasePermissionParam;

public class MhExtParam extends BasePermissionParam {

    @Getter
    @Setter
    private String baseId;

    @Getter
    @Setter
    private String domainName;

}
