/*
 * Pages through a research-topic export by patient id instead of by page offset. sorts() orders
 * hits by rootId ascending, and query() adds a rootId range above the last id seen, joined with
 * the parent query in a bool filter. A caller passes the last rootId of one page as lastPatientId
 * to get the next page; with no lastPatientId the parent's query is used alone and page/size
 * apply.
 */
package com.syrotro.station.research.param;

import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.json.JsonData;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * 按科研主题导出
 */
public class PatientStudyOutputParam extends PatientStudySearchParam {

    //主题名称
    @Getter
    @Setter
    private String configName;

    /**
     * Defaults to false here.
     */
    @Getter
    @Setter
    private Boolean sensitive = false;

    //上次分页的最后文档id（此字段无值时，使用page/size获取分页数据）
    @Setter
    @Getter
    private String lastPatientId;

    @Override
    public Boolean trackTotal() {
        return false;
    }

    @Override
    public List<SortOptions> sorts() {
        return Collections.singletonList(SortOptions.of(s -> s.field(f -> f.field("rootId").order(SortOrder.Asc))));
    }

    @Override
    public Query query() {
        // After a page ending at patient P100, the next query keeps only rootId greater than P100,
        // which relies on the fixed ascending rootId sort.
        Query searchQuery = super.query();
        if (StringUtils.isBlank(this.lastPatientId)) {
            return searchQuery;
        }
        Query patRange = Query.of(q -> q.range(r -> r.untyped(u -> u.field("rootId").gt(JsonData.of(this.lastPatientId)))));
        return Query.of(q -> q.bool(b -> b.filter(patRange).filter(searchQuery)));
    }

}
