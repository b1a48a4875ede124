/*
 * Serves document search, document detail and statistics requests over an Elasticsearch-backed
 * index. Most methods resolve an IndexDefinition for the project (and event), run a search or
 * aggregation through ElasticDocSearch, then post-process the hits in place. The paged list
 * searches take one page of hits, then reload each hit's domain content through IndexDocOperations
 * on a five-thread pool, applying sensitive-field masks, highlights and an optional named
 * transform process. Masks come from FieldExtInfoService and are skipped when the caller's base
 * parameter marks sensitive fields as viewable. Chart reports load a stat config, let
 * post-processing rewrite the parameter and the chart option, and record timings in that option.
 */
package com.syrotro.station.research.service;

import com.google.common.util.concurrent.MoreExecutors;
import com.syrotro.station.metadata.util.ProjectParamUtil;
import com.syrotro.station.research.model.FieldExtInfo;
import com.syrotro.station.research.model.FieldExtProp;
import com.syrotro.station.research.model.SearchConfig;
import com.syrotro.station.research.param.ChartCommonStatParam;
import com.syrotro.station.research.param.DocStatusParam;
import com.syrotro.station.research.param.FieldStatAgg;
import com.syrotro.station.research.param.HistoryViewParam;
import com.syrotro.station.research.param.HitHistoryDocSearchParam;
import com.syrotro.station.research.param.IndexStatAgg;
import com.syrotro.station.research.process.ChartPostProcessSupport;
import com.syrotro.station.research.vo.ChartStatConfigVo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.ElasticDocSearch;
import org.easydoc.elasticsearch.chart.ChartEsStatParam;
import org.easydoc.elasticsearch.chart.EchartResult;
import org.easydoc.elasticsearch.param.EventExtSearchParam;
import org.easydoc.elasticsearch.param.EventSearchParam;
import org.easydoc.elasticsearch.param.FieldOptionsParam;
import org.easydoc.elasticsearch.param.HistoryCoreParam;
import org.easydoc.elasticsearch.param.HistoryDocSearchParam;
import org.easydoc.elasticsearch.param.HotTagsParam;
import org.easydoc.elasticsearch.param.LatestHistoryDocParam;
import org.easydoc.elasticsearch.param.PatientCoreParam;
import org.easydoc.elasticsearch.param.PatientCountParam;
import org.easydoc.elasticsearch.param.PatientDocSearchParam;
import org.easydoc.elasticsearch.search.BaseParam;
import org.easydoc.elasticsearch.search.ResultColumn;
import org.easydoc.elasticsearch.search.ResultOption;
import org.easydoc.elasticsearch.search.SearchResult;
import org.easydoc.elasticsearch.search.dsl.Highlight;
import org.easydoc.elasticsearch.search.dsl.Masking;
import org.easydoc.elasticsearch.vo.EventAggVo;
import org.easydoc.elasticsearch.vo.LabelValue;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.IndexTransformContext;
import org.easydoc.index.IndexTransformProcess;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.document.SubjectPack;
import org.springframework.stereotype.Service;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.util.Assert;

/**
 * Holds no state beyond its injected collaborators; each list search creates and shuts down its
 * own thread pool within the call, so no executor outlives a request.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocSearchService {
    /**
     * Used by the detail, latest-history and stat methods; the paged list searches resolve their
     * definitions through the static IndexDefinitionSupplier instead.
     */
    private final IndexDefinitionFactory definitionFactory;
    private final ElasticDocSearch searchOperations;
    private final FieldExtInfoService fieldExtInfoService;
    private final IndexDocOperations docOperations;
    private final ChartStatConfigService chartStatConfigService;

    /**
     * 事件结构化文档数量统计
     *
     * @param param 查询参数
     */
    public List<EventAggVo> eventCount(IndexDefinition definition, EventSearchParam param) {
        return this.searchOperations.aggregateSearch(definition, param);
    }

    /**
     * Returns the aggregation result unchanged; no masking or post-processing is applied here.
     */
    public List<LabelValue> fieldOptions(IndexDefinition definition, FieldOptionsParam param) {
        return this.searchOperations.aggregateSearch(definition, param);
    }

    /**
     * 事件-患者 去重数量
     *
     * @param param 查询参数
     */
    public List<LabelValue> patientCount(IndexDefinition definition, PatientCountParam param) {
        return this.searchOperations.aggregateSearch(definition, param);
    }

    /**
     * Request columns win when present and are only normalised against the definition; otherwise
     * each configured FieldExtInfo expands into zero or more columns via buildWith, and flatMap
     * joins them. The supplier is only called when no columns were requested.
     */
    private List<ResultColumn> buildColumns(IndexDefinition definition,
                                            List<ResultColumn> columns,
                                            Supplier<List<FieldExtInfo>> extSupplier) {
        if (CollectionUtils.isEmpty(columns)) {
            List<FieldExtInfo> extInfos = extSupplier.get();
            return extInfos.stream().flatMap(c ->
                    ResultColumn.buildWith(definition, c.getDomainName(), c.getFieldName()).stream()).toList();
        }
        return ResultColumn.rebuildColumns(definition, columns);
    }


    /**
     * Searches the patient-level page, then replaces each row's content with its stored subject
     * pack. The content is narrowed to the result columns and masked and highlighted through
     * ResultOption, and each row is tagged with its matching history base ids.
     */
    public SearchResult<JoinDoc> patientDocSearch(PatientDocSearchParam param) {
        final Integer projectId = param.projectId();
        final IndexDefinition definition = IndexDefinitionSupplier.get(projectId);
        final List<ResultColumn> columns = this.buildColumns(definition, param.getColumns(), () ->
                this.fieldExtInfoService.findByEventAndProp(projectId, null, FieldExtProp.patheader.name()));
        final SearchResult<JoinDoc> result = this.searchOperations.simpleSearch(definition, param, JoinDoc.class);

        // Columns are set on the result before the empty check, so an empty page still carries its
        // column headers.
        List<ResultColumn> finalColumns = columns;
        if (param.includeQueryFieldToColumns()) {
            finalColumns = param.rebuildColumns(finalColumns);
        }
        result.setColumns(finalColumns);
        if (result.getItems().isEmpty()) {
            return result;
        }
        // Domain name to field name to Masking; an empty map means nothing is masked for callers
        // allowed to view sensitive fields.
        final Map<String, Map<String, Masking>> maskings = param.getBase().sensViewable() ? Map.of() :
                this.fieldExtInfoService.fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class);
        // Fields listed under the project's "search_config" parameter are de-duplicated at the
        // end; with no such parameter the list is empty and that step does nothing.
        final List<String> dFields = ProjectParamUtil.getParam(projectId, "search_config", SearchConfig.class)
                .map(SearchConfig::distinctFields).orElse(List.of());
        final ResultOption option = new ResultOption(param.docPredicate(), param.highlights(), finalColumns,
                maskings, dFields);
        // An immutable snapshot is shared read-only by every worker task. If the columns touch no
        // domain, the reload, view processing and base id tagging are all skipped.
        final Set<String> domains = Set.copyOf(option.domains());
        if (!domains.isEmpty()) {
            final String view = param.getPostView();
            // A blank view name means no transform; the process is looked up with event id 0 for
            // this patient-level search.
            final IndexTransformProcess process = StringUtils.isNotBlank(view) ?
                    IndexTransformContext.getProcess(projectId, 0, view) : null;
            // A JSON round trip converts the request into the hit-history parameter type, so
            // setting root ids below does not alter the original param.
            final HitHistoryDocSearchParam hParam = JsonUtil.parseObject(JsonUtil.toJson(param),
                    HitHistoryDocSearchParam.class);
            hParam.setRootIds(result.getItems().stream().map(JoinDoc::getRootId).toList());
            final List<JoinDoc> hits = new ArrayList<>();
            // Collects every matching history doc for the page's root ids into one list;
            // Integer.MAX_VALUE is passed as the limit, so the scroll is not cut short by a row
            // count.
            this.searchOperations.scrollSearch(definition, hParam, Integer.MAX_VALUE, JoinDoc.class, hits::addAll);
            // Groups history hits per patient, so each task finds its own base ids without a
            // further search.
            final Map<String, List<JoinDoc>> rootBases = hits.stream().collect(Collectors.groupingBy(JoinDoc::getRootId));
            // Five workers load subject packs in parallel; each task writes only to its own
            // JoinDoc, while option and rootBases are shared.
            var executor = Executors.newFixedThreadPool(5);
            try {
                for (final JoinDoc doc : result.getItems()) {
                    executor.submit(() -> {
                        try {
                            // Sorting by doc time puts the earliest history first; a patient with
                            // hits at times 3, 1, 2 yields base ids in the order of times 1, 2, 3.
                            final List<String> baseIds = rootBases.getOrDefault(doc.getRootId(), List.of())
                                    .stream().sorted(Comparator.comparing(JoinDoc::getDocTime)).map(JoinDoc::getBaseId).toList();
                            final SubjectPack pack = this.docOperations.findSubjectPack(definition, doc.getHospitalId(), doc.getRootId(), baseIds, domains);
                            option.resetContent(doc, pack.contentMap());
                            if (process != null) {
                                try {
                                    // A failing transform is ignored and the row keeps the reset
                                    // content unchanged.
                                    process.doProcess(definition, doc.getContent());
                                } catch (Exception ignore) {}
                            }
                            // The earliest base id becomes the row's base id. With no history hit,
                            // get(0) throws on the empty list. The content has already been
                            // reset by then, but baseId and "baseIds" are left unset and the error
                            // is only logged.
                            doc.setBaseId(baseIds.get(0));
                            doc.getContent().put("baseIds", baseIds);
                        } catch (Exception error) {
                            log.error("文档处理异常", error);
                        }
                    });
                }
                executor.shutdown();
            } finally {
                // Waits effectively without limit, so the method does not return, and the
                // de-duplication below does not start, until every task has run.
                MoreExecutors.shutdownAndAwaitTermination(executor, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            }
        }
        // 结果内数组字段去重
        for (String distinctField : dFields) {
            for (JoinDoc doc : result.getItems()) {
                // Only non-empty List values are replaced; a value ["A","B","A"] becomes a HashSet
                // {A, B}, losing the original order. Other value types are left as they are.
                if (doc.getContent().get(distinctField) instanceof List<?> values && !values.isEmpty()) {
                    doc.getContent().put(distinctField, new HashSet<>(values));
                }
            }
        }

        return result;
    }


    /**
     * History-level counterpart of patientDocSearch: each hit's content is reloaded from its event
     * doc by base id and masked, highlighted and optionally transformed. It is then tagged with
     * the root doc's sourceId.
     */
    public SearchResult<JoinDoc> historyDocSearch(HistoryDocSearchParam param) {
        final Integer projectId = param.projectId();
        final IndexDefinition definition = IndexDefinitionSupplier.get(projectId, param.eventId());
        // The event id is read from the resolved definition, so the column lookup and the
        // transform lookup use the same event the search runs against.
        final Integer eventId = definition.getEventId();
        final List<ResultColumn> columns = this.buildColumns(definition, param.getColumns(), () ->
                this.fieldExtInfoService.findByEventAndProp(projectId, eventId, FieldExtProp.hisheader.name()));
        final SearchResult<JoinDoc> result = this.searchOperations.simpleSearch(definition, param, JoinDoc.class);

        List<ResultColumn> finalColumns = columns;
        if (param.includeQueryFieldToColumns()) {
            finalColumns = param.rebuildColumns(finalColumns);
        }
        result.setColumns(finalColumns);
        if (!result.getItems().isEmpty()) {
            final Map<String, Map<String, Masking>> maskings = param.getBase().sensViewable() ? Map.of() :
                    this.fieldExtInfoService.fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class);
            final ResultOption option = new ResultOption(param.docPredicate(), param.highlights(), finalColumns,
                    maskings, List.of());
            // Unlike the patient search, this set is used directly; an empty set skips the per-row
            // reload.
            final Set<String> domains = option.domains();
            if (!domains.isEmpty()) {
                final String view = param.getPostView();
                final IndexTransformProcess process = StringUtils.isNotBlank(view) ?
                        IndexTransformContext.getProcess(projectId, eventId, view) : null;
                var executor = Executors.newFixedThreadPool(5);
                try {
                    for (final JoinDoc doc : result.getItems()) {
                        // The Future returned by submit is discarded, so an exception here is
                        // caught and logged, and the document's unprocessed (unmasked) search
                        // content is cleared.
                        executor.submit(() -> {
                            try {
                                // Loads only the domains the result columns need for this one
                                // history record.
                                final EventDoc eventDoc = this.docOperations.findEventDocs(definition, doc.getHospitalId(), doc.getBaseId(), domains);
                                option.resetContent(doc, eventDoc.contentMap());
                                if (process != null) {
                                    try {
                                        process.doProcess(definition, doc.getContent());
                                    } catch (Exception ignore) {}
                                }
                                final JoinDoc root = eventDoc.getRootDoc();
                                final String rsId;
                                // The assignment runs only when a root doc exists; a blank
                                // sourceId adds nothing. For a root in domain "p" with sourceId
                                // "s1" the row gains "p.sourceId" = "s1".
                                if (root != null && StringUtils.isNotBlank(rsId = root.valueAsString("sourceId"))) {
                                    doc.getContent().put(root.getDomainName() + ".sourceId", rsId);
                                }
                            } catch (Exception error) {
                                doc.getContent().clear();
                                log.error("文档处理异常", error);
                            }
                        });
                    }
                } finally {
                    // Guava's helper shuts the pool down and blocks until the submitted tasks
                    // finish, so rows are complete before the result is returned.
                    MoreExecutors.shutdownAndAwaitTermination(executor, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                }
            }
        }
        // Columns are dropped only when the flag is exactly TRUE; null counts as false.
        if (Boolean.TRUE.equals(param.getIgnoreColumns())) {
            result.setColumns(null);
        }
        return result;
    }

    /**
     * Event-extension search: like historyDocSearch, but it applies no default columns, no
     * transform process and no root sourceId tagging.
     */
    public SearchResult<JoinDoc> eventExtDocSearch(EventExtSearchParam param) {
        final IndexDefinition definition = IndexDefinitionSupplier.get(param.projectId(), param.eventId());
        // The project id comes from the resolved definition rather than the request, and is used
        // for the sensitive-field lookup.
        final Integer projectId = definition.getProjectId();
        // Request columns are always normalised here; there is no fallback to configured header
        // fields.
        List<ResultColumn> columns = ResultColumn.rebuildColumns(definition, param.getColumns());
        final SearchResult<JoinDoc> result = this.searchOperations.simpleSearch(definition, param, JoinDoc.class);

        if (param.includeQueryFieldToColumns()) {
            columns = param.rebuildColumns(columns);
        }
        result.setColumns(columns);
        if (!result.getItems().isEmpty()) {
            final Map<String, Map<String, Masking>> maskings = param.getBase().sensViewable() ? Map.of() :
                    this.fieldExtInfoService.fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class);
            final ResultOption option = new ResultOption(param.docPredicate(), param.highlights(), columns,
                    maskings, List.of());
            final Set<String> domains = option.domains();
            if (!domains.isEmpty()) {
                var executor = Executors.newFixedThreadPool(5);
                try {
                    for (final JoinDoc doc : result.getItems()) {
                        executor.submit(() -> {
                            try {
                                final EventDoc eventDoc = this.docOperations.findEventDocs(definition, doc.getHospitalId(), doc.getBaseId(), domains);
                                option.resetContent(doc, eventDoc.contentMap());
                            } catch (Exception error) {
                                doc.getContent().clear();
                                log.error("文档处理异常", error);
                            }
                        });
                    }
                } finally {
                    MoreExecutors.shutdownAndAwaitTermination(executor, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                }
            }
        }
        if (Boolean.TRUE.equals(param.getIgnoreColumns())) {
            result.setColumns(null);
        }
        return result;
    }


    /**
     * Builds the full detail view of one history record. Named transform views are run first, then
     * sensitive fields are masked, then the record's search highlights are marked in the field
     * values with em tags. The flag simple picks between the two map shapes of the event doc.
     */
    public Map<String, Object> findAllDocs(HistoryViewParam param, boolean simple) {
        final String baseId = Objects.requireNonNull(param.getBaseId(), "病史ID为空");
        final BaseParam bp = param.getBase();
        Assert.isTrue(bp.hospitalIdPicked(), "医院ID为空");
        final Integer hospitalId = bp.getHospitalId();
        final Integer projectId = bp.getProjectId();
        final IndexDefinition definition = IndexDefinitionSupplier.get(projectId, param.eventId());
        // Both the null checks and the hospital check above must pass before this lookup; an empty
        // event doc fails the assertion below with an error instead of returning an empty map.
        final EventDoc eventDoc = this.docOperations.findEventDocs(definition, hospitalId, baseId);
        Assert.isTrue(!eventDoc.isEmpty(), "文档数据不存在");
        final Map<String, Object> viewMap = new HashMap<>(8);
        if (CollectionUtils.isNotEmpty(param.getViews())) {
            // Built once and passed to every view process.
            final Map<String, Object> eventDocMap = eventDoc.toMap();
            for (String view : param.getViews()) {
                if (StringUtils.isNotBlank(view)) {
                    IndexTransformProcess process = IndexTransformContext.getProcess(projectId, definition.getEventId(), view);
                    if (process != null) {
                        try {
                            // Each view's output is stored under its own name; a failing view is
                            // left out without an error.
                            viewMap.put(view, process.doProcess(definition, eventDocMap));
                        } catch (Exception ignore) {}
                    }
                }
            }
        }
        // Masking runs before highlighting, so highlight terms are matched against the masked
        // values.
        if (!bp.sensViewable()) {
            // 敏感字段掩码
            final Map<String, Map<String, Masking>> masks =
                    this.fieldExtInfoService.fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class);
            if (MapUtils.isNotEmpty(masks)) {
                masks.forEach((domain, items) -> {
                    final List<JoinDoc> docs = eventDoc.domainDocs(domain);
                    if (!docs.isEmpty()) {
                        for (JoinDoc doc : docs) {
                            // Every configured sensitive field of the domain is overwritten with
                            // its masked value, including fields the doc does not hold, in which
                            // case the mask receives whatever doc.value returns for a missing
                            // field.
                            items.forEach((fn, m) -> doc.getContent().put(fn, m.mask(doc.value(fn))));
                        }
                    }
                });
            }
        }
        // 执行查询条件, 获取高亮词
        param.prepareSearch(definition);
        // prepareSearch and query must run in this order before highlights() is read; the
        // highlight terms come from the executed query.
        param.query();
        // Nests highlights as domain name to field name to terms, so each doc is scanned once per
        // field.
        final Map<String, Map<String, List<Highlight>>> domainHighlights = param.highlights().stream()
                .collect(Collectors.groupingBy(Highlight::getDomainName,
                        Collectors.groupingBy(Highlight::getFieldName)));
        final Set<String> hDomains = new HashSet<>(domainHighlights.size() * 2);
        // 高亮词处理
        if (!domainHighlights.isEmpty()) {
            domainHighlights.forEach((dn, fieldHighlights) -> {
                fieldHighlights.forEach((fn, highlights) -> {
                    // Within one doc and field the first term that hits rewrites the value and the
                    // break skips the remaining terms. With terms [t1, t2] where t1 hits, t2 is
                    // not tried for that doc.
                    for (final JoinDoc doc : eventDoc.domainDocs(dn)) {
                        final Object val = doc.value(fn);
                        for (final Highlight term : highlights) {
                            if (term.replaceHits(val, "<em>", "</em>", vb ->
                                    doc.getContent().put(fn, vb))) {
                                // 字段命中高亮词
                                hDomains.add(dn);
                                break;
                            }
                        }
                    }
                });
            });
        }
        // Markers are added to the chosen map; "_highlight" lists only the domains where at least
        // one field was rewritten.
        final Map<String, Object> docMap = simple ? eventDoc.withContents() : eventDoc.toMap();
        if (!hDomains.isEmpty()) {
            docMap.put("_highlight", hDomains);
        }
        if (!viewMap.isEmpty()) {
            docMap.put("@views", viewMap);
        }
        return docMap;
    }

    /**
     * Loads the patient root doc by id and masks that doc's own domain fields unless the caller
     * may view them; a missing doc is returned as null without masking.
     */
    public JoinDoc rootCoreDoc(PatientCoreParam param) {
        final String patientId = Objects.requireNonNull(param.getRootId(), "患者ID为空");
        Assert.isTrue(param.getBase().hospitalIdPicked(), "医院ID为空");
        final Integer projectId = param.getBase().getProjectId();
        final Integer hospitalId = param.getBase().getHospitalId();
        final IndexDefinition definition = this.definitionFactory.getByProject(projectId);
        final JoinDoc doc = this.docOperations.getRootDoc(definition, hospitalId, patientId);

        if (Objects.nonNull(doc) && !param.getBase().sensViewable()) {
            final Map<String, Map<String, Masking>> masks = this.fieldExtInfoService
                    .fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class);
            if (MapUtils.isNotEmpty(masks)) {
                // Only masks configured for the root doc's domain apply; other domains' entries
                // are ignored.
                masks.getOrDefault(doc.getDomainName(), Map.of())
                        .forEach((fn, m) -> doc.getContent().put(fn, m.mask(doc.value(fn)))
                        );
            }
        }
        return doc;
    }

    /**
     * Same flow as rootCoreDoc for a single history base doc, except the hospital check runs
     * before the base id check.
     */
    public JoinDoc baseCoreDoc(HistoryCoreParam param) {
        Assert.isTrue(param.getBase().hospitalIdPicked(), "医院ID为空");
        final String baseId = Objects.requireNonNull(param.getBaseId(), "病史ID为空");
        final Integer projectId = param.getBase().getProjectId();
        final Integer hospitalId = param.getBase().getHospitalId();
        final IndexDefinition definition = this.definitionFactory.getByProject(projectId);
        final JoinDoc doc = this.docOperations.getBaseDoc(definition, hospitalId, baseId);

        if (Objects.nonNull(doc) && !param.getBase().sensViewable()) {
            final Map<String, Map<String, Masking>> masks = this.fieldExtInfoService
                    .fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class);
            if (MapUtils.isNotEmpty(masks)) {
                masks.getOrDefault(doc.getDomainName(), Map.of())
                        .forEach((fn, m) -> doc.getContent().put(fn, m.mask(doc.value(fn)))
                        );
            }
        }
        return doc;
    }


    /**
     * Runs the latest-history search and masks base-domain sensitive fields on every returned
     * item; the page is returned otherwise as found.
     */
    public SearchResult<JoinDoc> latestHistoryDocSearch(LatestHistoryDocParam param) {
        final Integer projectId = param.getBase().getProjectId();
        final IndexDefinition definition = this.definitionFactory.getByProject(projectId);
        final SearchResult<JoinDoc> result = this.searchOperations.simpleSearch(definition, param,
                JoinDoc.class);

        if (!result.getItems().isEmpty() && !param.getBase().sensViewable()) {
            final Map<String, Map<String, Masking>> masks = this.fieldExtInfoService
                    .fieldExpItems(projectId, FieldExtProp.sensitive, Masking.class);
            if (MapUtils.isNotEmpty(masks)) {
                // Loops fields outside and items inside, so each Masking is applied to the same
                // field of all items before the next field.
                masks.getOrDefault(definition.baseDomain().getName(), Map.of())
                        .forEach((fn, m) -> {
                            for (JoinDoc item : result.getItems()) {
                                item.getContent().put(fn, m.mask(item.value(fn)));
                            }
                        });
            }
        }
        return result;
    }

    /**
     * Runs the main aggregation and, when requested, extra year-on-year and month-on-month
     * aggregations with the same definition and param. Those results are appended as one map with
     * keys "yoy" and "mom".
     */
    public List<Map<String, Object>> statisticReport(ChartEsStatParam param) {
        final IndexDefinition definition = IndexDefinitionSupplier.get(param.projectId());
        final List<Map<String, Object>> result = this.searchOperations.aggregateSearch(definition, param);
        final Map<String, Object> inner = new HashMap<>();
        if (param.aggInYoy()) {
            // 同比
            List<Map<String, Object>> yoy = this.searchOperations.aggregateSearch(definition, param);
            inner.put("yoy", yoy);
        }
        if (param.aggInMom()) {
            final List<Map<String, Object>> mom = this.searchOperations.aggregateSearch(definition, param);
            inner.put("mom", mom);
        }
        if (!inner.isEmpty()) {
            // The extra map goes at the end of the list, so callers find it as the last row; with
            // neither flag set the list holds only the main rows.
            result.add(inner);
        }
        return result;
    }

    /**
     * A non-empty stat code takes precedence over the config id; the lookup must yield a config or
     * the assertion fails.
     */
    public EchartResult doEsStatReport(ChartCommonStatParam param) {
        final ChartStatConfigVo config;
        if (StringUtils.isNotEmpty(param.getStatCode())) {
            config = this.chartStatConfigService.findByStatCode(param.projectId(), param.getStatCode());
        } else {
            config = this.chartStatConfigService.findById(param.getConfigId());
        }
        Assert.notNull(config, "图表配置信息为空");
        return this.doEsStatReport(param, config);
    }

    /**
     * Applies the config's stat settings to the param, lets the post-process rewrite the param,
     * runs the aggregation when aggs exist, then lets the post-process reshape source and option.
     * The config's chart option map is returned with timing entries added.
     */
    public EchartResult doEsStatReport(ChartEsStatParam param, ChartStatConfigVo config) {
        final Map<String, Object> option = config.getChartOption();
        param.setStatConfig(config.statAsEsType());
        // Must run after setStatConfig and before the aggregation, so any rewrite of the param
        // reaches the search.
        ChartPostProcessSupport.resetParam(config.getPostProcess(), config.getPostProcessMd5(), param);
        // 参数记录
        option.put("@param", JsonUtil.readValueToMap(JsonUtil.toJson(param)));
        final List<Map<String, Object>> source;
        // With no aggs no search runs, the source is an empty list and "@agg_cost" is not set;
        // "@process_cost" is always recorded.
        if (CollectionUtils.isEmpty(param.getStatConfig().getAggs())) {
            source = new ArrayList<>();
        } else {
            long start = System.currentTimeMillis();
            source = this.statisticReport(param);
            option.put("@agg_cost", (System.currentTimeMillis() - start));
        }
        long start = System.currentTimeMillis();
        ChartPostProcessSupport.resetOption(config.getPostProcess(), config.getPostProcessMd5(), source, option);
        option.put("@process_cost", (System.currentTimeMillis() - start));
        option.remove("@param");
        option.put("@SearchConfig", config.getSearchConfig());
        return new EchartResult(option, source, config.getTransform());
    }

    public List<LabelValue> findHotDataTags(IndexDefinition definition, HotTagsParam param) {
        return this.searchOperations.aggregateSearch(definition, param);
    }


    /**
     * Attaches the definition and the project's ignore set to the param before aggregating;
     * without an "index_stat_ignores" parameter the ignores are left unset.
     */
    public List<IndexStatAgg.DomainFieldStat> indexStatSearch(IndexStatAgg param) {
        final Integer projectId = Objects.requireNonNull(param.projectId(), "项目ID为空");
        final IndexDefinition definition = this.definitionFactory.getByProject(projectId);
        param.setDefinition(definition);
        ProjectParamUtil.getParam(projectId, "index_stat_ignores", StatIgnores.class).ifPresent(o ->
                param.setIgnores(o.ignores));
        return this.searchOperations.aggregateSearch(definition, param);
    }

    /**
     * Target type for the project's "index_stat_ignores" parameter, holding only the set of
     * ignored names.
     */
    private record StatIgnores(Set<String> ignores) {}


    /**
     * Returns selected fields of several history records, one map per base id with keys "baseId"
     * and "docs", in the order the ids were given. Project, hospital, base ids and columns are all
     * required.
     */
    public List<Map<String, Object>> findDocsAsMap(HistoryDocSearchParam param) {
        final Integer projectId = Objects.requireNonNull(param.projectId(), "项目ID为空");
        final Integer hospitalId = Objects.requireNonNull(param.hospitalId(), "医院ID为空");
        final List<String> baseIds = Objects.requireNonNull(param.getBaseIds(), "文档ID列表为空");
        final List<ResultColumn> columns = Objects.requireNonNull(param.getColumns(), "字段列为空");
        final IndexDefinition definition = this.definitionFactory.getByProject(projectId);
        final Map<String, List<String>> dfs = new HashMap<>(16);
        // Groups the requested fields by domain and skips columns with a blank domain or field.
        // Columns (d1,a), (d1,b), (d2,c), (" ",x) give {d1: [a, b], d2: [c]}.
        for (ResultColumn column : columns) {
            final String dn = column.getDomainName();
            final String fn = column.getFieldName();
            if (StringUtils.isNoneBlank(dn, fn)) {
                dfs.computeIfAbsent(dn, k -> new ArrayList<>(16)).add(fn);
            }
        }
        final Set<String> domains = Set.copyOf(dfs.keySet());
        // Base ids are loaded in parallel, but toList keeps their input order; each id builds its
        // own docMap, while dfs and domains are only read.
        return baseIds.parallelStream().map(baseId -> {
            final Map<String, Object> docMap = new HashMap<>(dfs.size() * 2);
            final EventDoc eventDoc = this.docOperations.findEventDocs(definition, hospitalId, baseId, domains);
            if (!eventDoc.isEmpty()) {
                dfs.forEach((dn, fs) -> {
                    final List<JoinDoc> docs = eventDoc.domainDocs(dn);
                    if (!docs.isEmpty()) {
                        final List<Map<String, Object>> extDocs = new ArrayList<>(docs.size());
                        for (JoinDoc doc : docs) {
                            extDocs.add(doc.contentWith(fs));
                        }
                        docMap.put(dn, extDocs);
                    } else {
                        // A domain with no docs gets an empty map rather than an empty list; if
                        // the whole event doc is empty, "docs" is an empty map.
                        docMap.put(dn, Map.of());
                    }
                });
            }
            return Map.of("baseId", baseId, "docs", docMap);
        }).toList();
    }

    public List<LabelValue> historyDocStatusAgg(DocStatusParam param) {
        final Integer projectId = param.getBase().getProjectId();
        final IndexDefinition definition = this.definitionFactory.getByProjectAndEvent(projectId, param.eventId());
        // Writes the resolved event id back into the base param before aggregating, so the search
        // uses the event of the definition that was found.
        param.getBase().setEventId(definition.getEventId());
        return this.searchOperations.aggregateSearch(definition, param);
    }

    /**
     * Aggregates per-field statistics for the project's definition; the project id is required.
     */
    public List<FieldStatAgg.FieldStat> hospitalFieldStatSearch(FieldStatAgg param) {
        final Integer projectId = Objects.requireNonNull(param.projectId(), "项目ID为空");
        final IndexDefinition definition = this.definitionFactory.getByProject(projectId);
        return this.searchOperations.aggregateSearch(definition, param);
    }

}
