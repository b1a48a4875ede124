/*
 * Builds one subject's export row as nested maps: the outer map is keyed by field-group name and
 * each inner map by field unique key, both in configured order. execute walks every group of the
 * template and sends each field set through calculate. calculate picks by fetch type: a fixed
 * value, values copied from one selected document of a domain, or statistics over all filtered
 * documents of that domain. All field sets of a group write into the same inner map, so a repeated
 * unique key keeps the value written last.
 */
package com.syrotro.station.research.output;

import com.syrotro.station.research.study.FetchType;
import com.syrotro.station.research.study.FieldValueFilter;
import com.syrotro.station.research.study.StatRule;
import com.syrotro.station.research.study.StatRuleHelper;
import com.syrotro.station.research.study.StudyField;
import com.syrotro.station.research.study.StudyFieldGroup;
import com.syrotro.station.research.study.StudyFieldSet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.document.SubjectPack;

/**
 * 分组数据提取代理类
 *
 */
@Slf4j
@AllArgsConstructor
public class StatHistoryDelegate {
    private final TemplateConfig info;

    public Map<String, Map<String, Object>> execute(SubjectPack pack, Boolean encrypt) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);

        for (StudyFieldGroup sg : info.getGroups()) {
            String name = sg.getName();
            Map<String, Object> sgDatas = new LinkedHashMap<>(8);
            for (StudyFieldSet fieldSet : sg.getFieldSets()) {
                // The map's put is passed as the sink, so each field set adds its keys straight
                // into this group's map.
                calculate(fieldSet, pack, sgDatas::put);
            }
            // A repeated group name would replace the earlier group's map; TemplateConfig.validate
            // rejects repeated names.
            result.put(name, sgDatas);
        }
        return result;
    }

    /**
     * 分字段计算
     */
    private void calculate(StudyFieldSet fieldSet, SubjectPack eventDoc, BiConsumer<String, Object> consumer) {
        FetchType fetchType = fieldSet.getFetchType();
        // A null fetch type makes this switch throw NullPointerException.
        switch (fetchType) {
            case CONST:
                // Only the first field's key is used, and an empty field list throws
                // IndexOutOfBoundsException here.
                String uk = fieldSet.getFields().get(0).getUniqueKey();
                consumer.accept(uk, fieldSet.getFixedVal());
                break;
            case MAPPING:
                this.calculateMapping(fieldSet, eventDoc, consumer);
                break;
            case STATIC:
                this.calculateStatic(fieldSet, eventDoc, consumer);
                break;
            // Any other fetch type writes nothing, so its fields are absent from the group map.
            default:
                // 什么也不做
        }
    }

    /**
     * 直接映射数据，将源 domain 的字段按字段名映射到目标字段
     */
    private void calculateMapping(StudyFieldSet fieldSet, SubjectPack eventDoc, BiConsumer<String, Object> consumer) {
        String dn = fieldSet.getDomainName();

        List<JoinDoc> domainDocs = eventDoc.domainDocs(dn);
        List<StudyField> fields = fieldSet.getFields();

        // When the domain has no documents, no key is written at all, rather than keys with null
        // values.
        if (CollectionUtils.isNotEmpty(domainDocs)) {
            this.processFiltersThenSort(domainDocs, fieldSet)
                    .ifPresent(d -> fields.forEach(f -> consumer.accept(f.getUniqueKey(), d.getContent().get(f.getFieldName()))));
        }
    }

    /**
     * 过滤并排序出匹配的记录
     */
    private Optional<JoinDoc> processFiltersThenSort(List<JoinDoc> docs, StudyFieldSet fieldSet) {
        List<FieldValueFilter> filters = fieldSet.getFilters();

        Stream<JoinDoc> docStream = docs.stream();
        // Filters are chained, so a document must pass every filter; an empty filter list keeps
        // all documents.
        for (FieldValueFilter filter : filters) {
            docStream = docStream.filter(filter);
        }

        // The field set doubles as the comparator, and index() picks the position after sorting:
        // index 0 gives the first match, index 2 the third, and fewer matches than that give an
        // empty result, so nothing is written.
        return docStream
                .sorted(fieldSet)
                .skip(fieldSet.index())
                .findFirst();
    }

    /**
     * 有计算逻辑的分组处理
     */
    private void calculateStatic(final StudyFieldSet fieldSet, SubjectPack eventDoc, BiConsumer<String, Object> consumer) {
        String dn = fieldSet.getDomainName();

        List<JoinDoc> domainDocs = eventDoc.domainDocs(dn);
        if (CollectionUtils.isNotEmpty(domainDocs)) {
            // The statistic gets the whole filtered list once per field, and doStat passes each
            // result it reports to the callback under that field's unique key.
            this.processFilters(domainDocs, fieldSet).ifPresent(docs -> fieldSet.getFields().forEach(sf -> {
                StatRule rule = fieldSet.getStatRule();
                StatRuleHelper.doStat(rule, docs, sf, v -> consumer.accept(sf.getUniqueKey(), v));
            }));
        }
    }

    private Optional<List<JoinDoc>> processFilters(List<JoinDoc> domainDocs, StudyFieldSet fieldSet) {
        Stream<JoinDoc> docStream = domainDocs.stream();
        for (FieldValueFilter filter : fieldSet.getFilters()) {
            docStream = docStream.filter(filter);
        }
        List<JoinDoc> docs = docStream.collect(Collectors.toList());
        // An empty filtered list is turned into empty, so doStat never runs on zero documents and
        // those keys stay absent.
        return CollectionUtils.isEmpty(docs) ? Optional.empty() : Optional.of(docs);
    }


}
