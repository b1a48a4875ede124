/*
 * Runs as the xxl-job queryIndexProcessJobHandler. It reads a project id and a project-parameter
 * name from the job parameter, then loads a QueryIndexProcessConfig through ProjectParamUtil. It
 * runs the configured history document search and passes each hit to IndexEventProcessService. It
 * pages through the remaining results only when processStartToEnd is set. Failures are counted
 * across all pages, and the run throws at the end if any document failed.
 */
package com.syrotro.station.research.job;

import cn.hutool.core.thread.ThreadUtil;

import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;
import com.syrotro.station.config.IndexEventProcessConfig;
import com.syrotro.station.metadata.util.ProjectParamUtil;
import com.syrotro.station.research.service.DocSearchService;
import com.syrotro.station.research.service.IndexEventProcessService;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.easydoc.elasticsearch.param.HistoryDocSearchParam;
import org.easydoc.elasticsearch.search.SearchResult;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.tool.utils.JsonUtil;

/**
 * 界面查询事件处理定时任务
 * <br/>
 * 在 xxl-job 上执行参数格式如下：
 * <br/>
 * projectId: &lt;projectId&gt;; projectParams: &lt;projectParams&gt;
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class QueryIndexProcessJobHandler extends BaseJobHandler {
    private final DocSearchService docSearchService;
    private final IndexEventProcessService indexEventProcessService;

    @XxlJob("queryIndexProcessJobHandler")
    public void queryIndexActionJobHandler() {
        String jobParam = XxlJobHelper.getJobParam();
        // The value is found by key or by position. Both "projectId: 5; projectParams: abc" and "5
        // abc" give 5 here and "abc" on the next line.
        Integer projectId = getParam(jobParam, "projectId", 0, Integer.class, null);
        String projectParams = getParam(jobParam, "projectParams", 1, String.class, null);
        log.info("projectId: {}, projectParams: {}", projectId, projectParams);
        // Spring's Assert throws IllegalArgumentException with this message, which stops the run
        // before any search.
        Assert.notNull(projectId, "projectId: 项目 ID 为空");
        Assert.notNull(projectParams, "projectParams: 项目参数为空");

        // The config is looked up by project id and parameter name. The given message is used when
        // it does not exist.
        QueryIndexProcessConfig config = ProjectParamUtil.getParamNonNull(projectId, projectParams, QueryIndexProcessConfig.class,
                projectParams + " 配置不存在");

        executeJob(projectId,  config);
    }

    private void executeJob(Integer projectId, QueryIndexProcessConfig config) {
        HistoryDocSearchParam docSearchParam = config.getDocSearchParam();
        // This first search serves the page that docSearchParam holds as configured.
        SearchResult<JoinDoc> results = docSearchService.historyDocSearch(docSearchParam);
        int failed = 0;
        if (Objects.nonNull(results) && CollectionUtils.isNotEmpty(results.getItems())) {
            // The page count is a ceiling division. A total of 45 with page size 20 gives (45 +
            // 19) / 20 = 3. toIntExact throws if the result exceeds the int range.
            int totalPage = Math.toIntExact((results.getTotal() + results.getPageSize() - 1L) / results.getPageSize());
            for (JoinDoc doc : results.getItems()) {
                // A false return counts as a failure, but the loop goes on to the next document.
                if (!indexEventProcessService.runDocEventProcess(doc, config)) {
                    failed++;
                }
                // A null or non-positive value means no pause. Otherwise the thread sleeps after
                // every document, including the last.
                if (Objects.nonNull(config.getProcessDocSleepSeconds()) && config.getProcessDocSleepSeconds() > 0) {
                    ThreadUtil.sleep(config.getProcessDocSleepSeconds(), TimeUnit.SECONDS);
                }
            }
            if (config.getProcessStartToEnd()) {
                log.info("{}: {}:{} 需处理 {} 页，{} 条数据", config.getProcessTarget(), projectId, docSearchParam.hospitalId(), totalPage, results.getTotal());
                // 第 2 页到 最后一页
                for (int pageIndex = 2; pageIndex <= totalPage; pageIndex++) {
                    // This changes the config's own search object, so its page index stays at the
                    // last page afterwards.
                    docSearchParam.setPageIndex(pageIndex);
                    results = docSearchService.historyDocSearch(docSearchParam);
                    if (Objects.nonNull(results) && CollectionUtils.isNotEmpty(results.getItems())) {
                        for (JoinDoc doc : results.getItems()) {
                            if (!indexEventProcessService.runDocEventProcess(doc, config)) {
                                failed++;
                            }
                            if (Objects.nonNull(config.getProcessDocSleepSeconds()) && config.getProcessDocSleepSeconds() > 0) {
                                ThreadUtil.sleep(config.getProcessDocSleepSeconds(), TimeUnit.SECONDS);
                            }
                        }
                    }
                }
            } else {
                log.info("仅处理第一页数据");
            }
        } else {
            // With no hits, only the search parameters are logged, and the final check passes
            // because failed is 0.
            log.info("{}: {}:{}", config.getProcessTarget(), projectId, JsonUtil.toJSONString(docSearchParam));
        }
        // Throws with the failure count, so one failed document anywhere makes the whole run end
        // with an exception.
        Assert.isTrue(failed == 0, failed + " 条数据处理失败");
    }

    @Setter
    @Getter
    public static class QueryIndexProcessConfig extends IndexEventProcessConfig {
        private HistoryDocSearchParam docSearchParam;
    }

}
