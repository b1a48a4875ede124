/*
 * Holds a search page setup identified by CODE. It covers custom and query columns, sort fields
 * and the default sort, form queries, main searches with the indexes chosen among them, distinct
 * fields, field widths, an export file prefix and a result post-processing setting. Null parts are
 * left out of its JSON.
 */
package com.syrotro.station.research.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.elasticsearch.search.dsl.FieldSearch;
import org.easydoc.elasticsearch.search.dsl.SearchQuery;

@Getter
@Setter
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SearchConfig {

    public static final String CODE = "search_config";

    /**
     * 自定义列
     */
    private List<SearchColumn> customs;

    /**
     * 查询列
     */
    private List<SearchColumn> columns;

    /**
     * 排序字段
     */
    private List<String> sortFields;

    /**
     * 默认排序
     */
    private Map<String, String> defaultSort;

    /**
     * 表单配置
     */
    private List<SearchQuery> queries;

    /**
     * 主搜索配置
     */
    private List<FieldSearch> searches;

    /**
     * searcher index from searches
     */
    private List<Integer> searchIndexList;

    /**
     * 去重结构化字段
     */
    private List<String> distinctFields;

    /**
     * 字段宽度
     */
    private Map<String, Integer> fieldWidths;

    /**
     * 导出文件名称前缀
     */
    private String filePrefix;

    /**
     * 结果后处理
     */
    private String postView;

    /**
     * Returns an empty immutable list when distinctFields is unset, so callers can loop over it
     * without a null check; the field itself stays null.
     */
    public List<String> distinctFields() {
        return this.distinctFields != null ? this.distinctFields : List.of();
    }

}
