/*
 * Builds one patient's export data as a map from group label to a map from field unique key to
 * value. execute picks the baseline event among the patient's event bases, fills the baseline's
 * groups from that event, then for each visit point picks the event whose date fits relative to
 * the baseline date and fills that point's groups. Each field set is resolved by its fetch type: a
 * fixed value, fields copied from one chosen document, or a statistic over all filtered documents.
 * Groups from different points that share a label are merged into one map.
 */
package com.syrotro.station.research.study;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.document.SubjectPack;
import org.springframework.util.Assert;

/**
 * 病人随访数据处理
 */
@RequiredArgsConstructor
@Slf4j
public class PatientStudyDelegate {

    private final PatientStudyInfo studyInfo;

    /**
     * 取患者随访列表
     */
    public Map<String, Map<String, Object>> execute(final SubjectPack patDocs, final List<String> baseHistoryIds, final Boolean encrypt) {
        List<JoinDoc> mhDocs = patDocs.getEventBases();
        // A patient with no event bases yields an empty map before any baseline is required.
        if (CollectionUtils.isEmpty(mhDocs)) return Collections.emptyMap();
        final BaselineInfo baseline = studyInfo.getBaseline();
        // Only events whose base id is in baseHistoryIds are candidates; when none is chosen the
        // Assert throws IllegalArgumentException.
        JoinDoc blDoc = baseline.pickMhCoreIfMultiple(mhDocs, d -> baseHistoryIds.contains(d.getBaseId()));
        Assert.notNull(blDoc, "基线获取失败");
        final String historyId = blDoc.getBaseId();
        // Insertion order keeps baseline groups ahead of visit point groups.
        final Map<String, Map<String, Object>> result = new LinkedHashMap<>(32);
        // Groups that share a label, in the baseline and a visit point say, keep all their values
        // under it.
        mergeGroups(result, processStudyInfo(baseline, patDocs, historyId, encrypt));
        /* process visit points date... */
        Long baseTime = baseline.takeDate(blDoc);
        for (final VisitPointInfo vp : studyInfo.getVisitPoints()) {
            final JoinDoc vpDoc = vp.pickMhCoreIfMultiple(mhDocs, d -> {
                Long l = vp.takeDate(d);
                return vp.betweenInDays(l, baseTime);
            });
            // A visit point with no matching event adds nothing, so its keys stay absent and its
            // cells empty.
            if (vpDoc != null) {
                mergeGroups(result, processStudyInfo(vp, patDocs, vpDoc.getBaseId(), encrypt));
            }
        }
        return result;
    }

    private Map<String, Map<String, Object>> processStudyInfo(final StudyInfo info, final SubjectPack patDocs, final String historyId, Boolean encrypt) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
        for (StudyFieldGroup group : info.getGroups()) {
            String label = group.getLabel();
            // Field sets of one group, and groups repeating a label, share one map; a later put of
            // the same unique key overwrites an earlier one.
            Map<String, Object> sgDatas = result.computeIfAbsent(label, k -> new LinkedHashMap<>(8));
            for (final StudyFieldSet fieldSet : group.getFieldSets()) {
                calculate(fieldSet, patDocs, historyId, sgDatas::put);
            }
        }
        return result;
    }

    private static void mergeGroups(Map<String, Map<String, Object>> result, Map<String, Map<String, Object>> groups) {
        // On a label clash the newer entries overwrite: {k1:1} merged with {k1:2,k2:3} gives
        // {k1:2,k2:3}.
        groups.forEach((label, data) -> result.merge(label, data, (a, b) -> {
            a.putAll(b);
            return a;
        }));
    }

    private void calculate(final StudyFieldSet fieldSet, final SubjectPack patDocs, final String historyId, final BiConsumer<String, Object> bic) {
        FetchType fetchType = fieldSet.getFetchType();
        switch (fetchType) {
            case CONST:
                // A constant is stored under the first field's key only, so a CONST set needs at
                // least one field.
                String uk = fieldSet.getFields().get(0).getUniqueKey();
                bic.accept(uk, fieldSet.getFixedVal());
                break;
            case MAPPING:
                calculateMapping(fieldSet, patDocs, historyId, bic);
                break;
            case STATIC:
                calculateStatic(fieldSet, patDocs, historyId, bic);
                break;
        }
    }

    private void calculateMapping(final StudyFieldSet fieldSet, final SubjectPack patDocs, final String historyId, final BiConsumer<String, Object> bic) {
        String dn = fieldSet.getDomainName();
        // Only documents of this domain belonging to the chosen event are considered.
        final List<JoinDoc> domainDocs = patDocs.domainDocs(dn, historyId);
        if (CollectionUtils.isNotEmpty(domainDocs)) {
            // Every field takes its value from the one chosen document by field name; a name
            // absent from the content stores null under the unique key.
            processFiltersThenSort(domainDocs, fieldSet).ifPresent(
                d -> fieldSet.getFields().forEach(f -> bic.accept(f.getUniqueKey(), d.getContent().get(f.getFieldName())))
            );
        }
    }

    private Optional<JoinDoc> processFiltersThenSort(final List<JoinDoc> docs, final StudyFieldSet fieldSet) {
        final List<FieldValueFilter> filters = fieldSet.getFilters();
        Stream<JoinDoc> docStream = docs.stream();
        for (FieldValueFilter filter : filters) {
            docStream = docStream.filter(filter);
        }
        // The field set is its own Comparator; skip(index()) picks the n-th document after
        // sorting, index 1 giving the second. Too few documents yields empty and writes nothing.
        return docStream.sorted(fieldSet)
            .skip(fieldSet.index())
            .findFirst();
    }

    private void calculateStatic(final StudyFieldSet fieldSet, final SubjectPack patDocs, final String historyId, final BiConsumer<String, Object> bic) {
        String dn = fieldSet.getDomainName();
        final List<JoinDoc> domainDocs = patDocs.domainDocs(dn, historyId);
        if (CollectionUtils.isNotEmpty(domainDocs)) {
            processFilters(domainDocs, fieldSet).ifPresent(docs ->
                fieldSet.getFields().forEach(sf -> {
                    StatRule rule = fieldSet.getStatRule();
                    // The rule sees all filtered documents for each field, and any value it passes
                    // back is stored under that field's key.
                    StatRuleHelper.doStat(rule, docs, sf, v -> bic.accept(sf.getUniqueKey(), v));
                })
            );
        }
    }

    private Optional<List<JoinDoc>> processFilters(final List<JoinDoc> domainDocs, final StudyFieldSet fieldSet) {
        Stream<JoinDoc> docStream = domainDocs.stream();
        for (FieldValueFilter filter : fieldSet.getFilters()) {
            docStream = docStream.filter(filter);
        }
        List<JoinDoc> docs = docStream.collect(Collectors.toList());
        // Empty when every document is filtered out, so no statistic runs and the keys stay
        // absent.
        return CollectionUtils.isEmpty(docs) ? Optional.empty() : Optional.of(docs);
    }
}
