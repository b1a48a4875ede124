/*
 * Turns one event document into output rows defined by study field sets and hands each row, as a
 * key-to-value map, to a consumer. Each field set names a domain whose joined documents are
 * filtered. Then, by fetch type, the set adds a fixed value (CONST), copies fields from one
 * selected document (MAPPING), or aggregates fields with a stat rule (STATIC), optionally once per
 * group value. Values are masked using the masks map, keyed by domain name and then field name,
 * and stored under each field's unique key.
 */
package com.syrotro.station.research.output;

import com.syrotro.station.research.study.FetchType;
import com.syrotro.station.research.study.FieldValueFilter;
import com.syrotro.station.research.study.StatRule;
import com.syrotro.station.research.study.StatRuleHelper;
import com.syrotro.station.research.study.StudyField;
import com.syrotro.station.research.study.StudyFieldSet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.easydoc.elasticsearch.search.dsl.Masking;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;

// @formatter:off
@Slf4j
@RequiredArgsConstructor
public class CustomOutputDelegate {

  private final List<StudyFieldSet> fieldSets;
  private final boolean singleRow;

  /**
   * In singleRow mode every field set merges into one row per event. Otherwise only the first
   * field set is used, and it may emit one row per group value; get(0) throws if fieldSets is
   * empty.
   */
  public void execute(EventDoc eDoc, Map<String, Map<String, Masking>> masks, Consumer<Map<String, Object>> action) {
    if (singleRow) {
      // Keys keep insertion order; a later field set that writes the same unique key overwrites
      // the earlier value.
      Map<String, Object> result = new LinkedHashMap<>(32);
      for (StudyFieldSet fieldSet : fieldSets) calculate(fieldSet, eDoc, masks, result::put);
      action.accept(result);
    } else {
      StudyFieldSet fieldSet = fieldSets.get(0);
      calculateStatic(fieldSet, eDoc, masks, action);
    }
  }

  private void calculate(
      StudyFieldSet fieldSet, EventDoc eDoc, Map<String, Map<String, Masking>> masks, BiConsumer<String, Object> bic) {
    FetchType fetchType = fieldSet.getFetchType();
    switch (fetchType) {
    case CONST -> {
      // Only the first field's unique key receives the fixed value; get(0) throws if the set has
      // no fields.
      String uk = fieldSet.getFields().get(0).getUniqueKey();
      bic.accept(uk, fieldSet.getFixedVal());
    }
    case MAPPING -> calculateMapping(fieldSet, eDoc, masks, bic);
    case STATIC -> calculateStatic(fieldSet, eDoc, masks, o -> o.forEach(bic));
    // Any other fetch type adds nothing to the row.
    default -> {}
    }
  }

  private void calculateMapping(
      StudyFieldSet fieldSet, EventDoc eDoc, Map<String, Map<String, Masking>> masks, BiConsumer<String, Object> bic) {
    final String dn = fieldSet.getDomainName();
    final List<JoinDoc> domainDocs = eDoc.domainDocs(dn);
    // With no documents in the domain, the fields are left out of the row entirely rather than set
    // to null.
    if (!CollectionUtils.isNotEmpty(domainDocs)) return;
    processFiltersThenSort(domainDocs, fieldSet)
        .ifPresent(
            d ->
                fieldSet
                    .getFields()
                    .forEach(
                        f -> {
                          Object value = d.getContent().get(f.getFieldName());
                          // Empty masks skip the per-field lookup; otherwise a field with no
                          // masking keeps its raw value.
                          if (!masks.isEmpty()) {
                            Masking masking = masks.getOrDefault(dn, Map.of()).get(f.getFieldName());
                            if (Objects.nonNull(masking)) value = masking.mask(value);
                          }
                          bic.accept(f.getUniqueKey(), value);
                        }));
  }

  private Optional<JoinDoc> processFiltersThenSort(List<JoinDoc> docs, StudyFieldSet fieldSet) {
    List<FieldValueFilter> filters = fieldSet.getFilters();
    Stream<JoinDoc> docStream = docs.stream();
    for (FieldValueFilter filter : filters) docStream = docStream.filter(filter);
    // Filters apply in list order, and when sorted() is true the field set itself serves as the
    // comparator.
    if (fieldSet.sorted()) docStream = docStream.sorted(fieldSet);
    // index() picks the n-th remaining document counting from 0, e.g. 1 selects the second; fewer
    // matches give an empty result, and no fields are written.
    return docStream.skip(fieldSet.index()).findFirst();
  }

  private void calculateStatic(
      final StudyFieldSet fieldSet,
      EventDoc eDoc,
      Map<String, Map<String, Masking>> masks,
      Consumer<Map<String, Object>> consumer) {
    final String dn = fieldSet.getDomainName();
    List<JoinDoc> domainDocs = eDoc.domainDocs(dn);
    // With no documents the consumer is never called, so in per-group mode the event yields no
    // row.
    if (CollectionUtils.isEmpty(domainDocs)) return;
    Stream<JoinDoc> docStream = domainDocs.stream();
    for (FieldValueFilter filter : fieldSet.getFilters()) docStream = docStream.filter(filter);
    // Masking happens only under the CONCAT rule, through compute on each document's content map.
    // That changes the document itself, so later readers of it see masked values; peek only runs
    // once the stream is consumed below.
    if (!masks.isEmpty() && StatRule.CONCAT.equals(fieldSet.getStatRule()))
      docStream =
          docStream.peek(
              doc ->
                  fieldSet
                      .getFields()
                      .forEach(
                          sf -> {
                            String fn = sf.getFieldName();
                            Masking masking = masks.getOrDefault(dn, Map.of()).get(fn);
                            if (Objects.nonNull(masking)) doc.getContent().compute(fn, (k, value) -> masking.mask(value));
                          }));

    // Without a group field, all filtered documents are aggregated into exactly one row.
    if (fieldSet.getGroupField() == null) {
      Map<String, Object> rowData = new HashMap<>(16);
      Optional.of(docStream.toList())
          .ifPresent(
              docs ->
                  fieldSet
                      .getFields()
                      .forEach(
                          sf -> {
                            StatRule rule = fieldSet.getStatRule();
                            StatRuleHelper.doStat(rule, docs, sf, v -> rowData.put(sf.getUniqueKey(), v));
                          }));

      consumer.accept(rowData);
    } else {
      StudyField gf = fieldSet.getGroupField();
      String gfn = gf.getFieldName();
      // Documents whose group value is null are dropped. Group values A, A, B yield two rows, A
      // over two documents and B over one, in no defined order, since groupingBy promises none.
      docStream
          .filter(o -> o.value(gfn) != null)
          .collect(Collectors.groupingBy(o -> o.value(gfn)))
          .forEach(
              (gv, docs) -> {
                Map<String, Object> rowData = new HashMap<>(16);
                // Each row carries its group value under the group field's unique key, alongside
                // the stats.
                rowData.put(gf.getUniqueKey(), gv);
                fieldSet
                    .getFields()
                    .forEach(
                        sf -> {
                          StatRule rule = fieldSet.getStatRule();
                          StatRuleHelper.doStat(rule, docs, sf, v -> rowData.put(sf.getUniqueKey(), v));
                        });
                consumer.accept(rowData);
              });
    }
  }
}
// @formatter:on
