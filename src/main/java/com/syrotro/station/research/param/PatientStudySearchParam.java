/*
 * Search parameters for a research-topic export, with a factory for a follow-up query that fetches
 * documents of given patients. MhStudySearchParam is an inner class, so its query() reads the
 * enclosing param's base conditions through getBase() and combines them in a bool filter with a
 * subject term and an optional rootId terms filter. It always requests page 1 with size 10000 and
 * no total count.
 */
package com.syrotro.station.research.param;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.easydoc.elasticsearch.param.PatientDocSearchParam;
import org.easydoc.elasticsearch.search.BaseParam;
import org.easydoc.elasticsearch.search.RelativeQueryWrapper;
import org.easydoc.elasticsearch.search.ResultSearch;
import org.easydoc.elasticsearch.search.dsl.QueryHelper;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;

/**
 * 按科研主题分页导出
 */
public class PatientStudySearchParam extends PatientDocSearchParam {

    @Getter
    @Setter
    private Integer configId;

    /**
     * The returned search shares this param's base conditions, so changes to them affect it too.
     */
    public MhStudySearchParam mhsInPatients(List<String> patientIds) {
        return new MhStudySearchParam(patientIds);
    }

    public class MhStudySearchParam implements ResultSearch<JoinDoc> {

        //患者id
        private final List<String> patientIds;

        public MhStudySearchParam(List<String> patientIds) {
            this.patientIds = patientIds;
        }

        @Override
        public Boolean trackTotal() {
            return false;
        }

        @Override
        public Integer getPageIndex() {
            return 1;
        }

        @Override
        public Integer getPageSize() {
            return 10000;
        }

        @Override
        public void prepareSearch(IndexDefinition definition) {

        }

        @Override
        public Query query() {
            BaseParam base = PatientStudySearchParam.this.getBase();
            List<Query> filters = new ArrayList<>();
            filters.add(QueryHelper.subject_term);
            // Base conditions are applied through QueryHelper.queryOnRoot rather than directly,
            // and every filter must match.
            RelativeQueryWrapper wrapper = QueryHelper::queryOnRoot;
            filters.add(base.query(wrapper));
            // A null or empty id list adds no id filter, so the search covers every document
            // matching the base conditions; null ids in the list are dropped.
            if (CollectionUtils.isNotEmpty(this.patientIds)) {
                List<FieldValue> values = this.patientIds.stream().filter(Objects::nonNull).map(FieldValue::of).collect(Collectors.toList());
                Query patientIdsQuery = Query.of(q -> q.terms(t -> t.field("rootId").terms(tf -> tf.value(values))));
                filters.add(patientIdsQuery);
            }
            return Query.of(q -> q.bool(b -> b.filter(filters)));
        }
    }

}
