/*
 * Sheet definition naming which domains it exports and in which direction.
 */
package com.syrotro.station.research.output;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * NON_EMPTY leaves null or empty properties out of the JSON, and direction holds the horizontal
 * name until it is set.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Setter
@Getter
public class TemplateSheet {

    /**
     * sheet名
     */
    private String name;

    /**
     * 导出的 domain列表
     */
    private List<String> domainNames;

    /**
     * 导出方向，默认是横向
     */
    private String direction = Direction.horizontal.name();
}
