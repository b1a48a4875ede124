/*
 * Extends the search library's ResultColumn with display settings: width, a hidden flag, a fixed
 * position and a free-form exts map. Null settings are left out of its JSON.
 */
package com.syrotro.station.research.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.search.ResultColumn;

@Getter
@Setter
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SearchColumn extends ResultColumn {

    /**
     * 宽度
     */
    private Integer width;

    /**
     * 显示隐藏
     */
    private Boolean hidden;

    /**
     * 固定
     */
    private String fixed;

    private Map<String, Object> exts;

}
