/*
 * Carries a custom export template: custom fields by key, plain Excel columns, whether sensitive
 * content is masked, two match flags and the selected event IDs, with Lombok accessors.
 */
package com.syrotro.station.research.output;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.search.ResultColumn;

/**
 * 自定义导出模板
 *
 */
@Getter
@Setter
public class CustomOutputTemplate {

    /**
     * 自定义字段
     */
    private Map<String, List<String>> fields;

    /**
     * 普通字段（EXCEL文件的列配置）
     */
    private List<ResultColumn> columns;

    /**
     * 是否对敏感字段内容打码
     */
    private Boolean sensitive = true;

    /**
     * 搜索引擎(ES)返回的导出文档是否进行高亮部分的文档内容
     */
    private Boolean eventMatch = false;
    /**
     * Like the other Boolean flags, this one can still become null through its setter, despite the
     * default.
     */
    private Boolean queryMatch = false;

    /**
     * 指定返回的导出文档
     */
    private Set<Integer> eventIds;
}
