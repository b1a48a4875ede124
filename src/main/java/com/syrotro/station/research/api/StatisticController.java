/*
 * Computes chart data over the search index. A test endpoint takes a full statistic definition in
 * the body, runs it, and post-processes the rows into a chart option that includes timing entries.
 * The other chart endpoints resolve a stored chart or statistic code through the document search
 * service and carry the permissioned-query annotation. The test and clear endpoints call the
 * system-account check themselves, and clear asks the post-process support to refresh everything.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.aop.PermissionedQuery;
import com.syrotro.station.research.param.ChartCommonStatParam;
import com.syrotro.station.research.param.ChartEsStatTestParam;
import com.syrotro.station.research.process.ChartPostProcessSupport;
import com.syrotro.station.research.service.ChartStatConfigService;
import com.syrotro.station.research.service.DocSearchService;
import com.syrotro.station.research.vo.ChartStatConfigVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.chart.EchartResult;
import org.easydoc.elasticsearch.search.DataScope;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.util.Assert;

/**
 * 图表统计接口
 */
@Slf4j
@RestController
@RequestMapping(value = "/api/research/statistic", produces = "application/json")
@RequiredArgsConstructor
public class StatisticController {

    private final DocSearchService docSearchService;

    private final ChartStatConfigService chartStatConfigService;

    /**
     * 测试-直接提交的参数查询图表数据
     */
    @PostMapping("/chart/esstat")
    public R<?> chartDataByBody(@RequestBody ChartEsStatTestParam param) {
        // Restricts this test endpoint to the system account before anything else in the body is
        // used.
        CurrentUser.sysAccountRequired();
        Integer projectId = param.projectId();
        // The base search gets a fresh DataScope, replacing whatever scope the body sent, and this
        // happens before the projectId null check.
        param.getBase().setScope(new DataScope());
        Assert.notNull(projectId, "图表项目ID设置为空");
        String postProcess = param.getPostProcess();
        Map<String, Object> option = param.getChartOption();
        option = Objects.nonNull(option) ? option : new HashMap<>(4);
        // The script and the option are detached from the param before resetParam and before the
        // param is serialised below, so the @param copy does not repeat them.
        param.setChartOption(null);
        param.setPostProcess(null);
        ChartPostProcessSupport.resetParam(postProcess, null, param);
        List<Map<String, Object>> source;
        // With no aggregations there is nothing to query, so source stays empty and no @cost key
        // is added.
        if (CollectionUtils.isEmpty(param.getStatConfig().getAggs())) {
            source = new ArrayList<>();
        } else {
            long start = System.currentTimeMillis();
            source = docSearchService.statisticReport(param);
            // @cost is the search time in milliseconds; a call that starts at 1000 and returns at
            // 1250 stores 250.
            option.put("@cost", System.currentTimeMillis() - start);
        }
        // The JSON round trip stores a plain map copy of the param as it was searched with, not
        // the param object itself.
        option.put("@param", JsonUtil.readValueToMap(JsonUtil.toJson(param)));
        long start = System.currentTimeMillis();
        // Post-processing runs even when source is empty, and its own time is stored separately
        // under @process_cost.
        ChartPostProcessSupport.resetOption(postProcess, null, source, option);
        option.put("@process_cost", System.currentTimeMillis() - start);
        return R.DATA(new EchartResult(option, source, null));
    }

    /**
     * 原始统计接口
     */
    @PermissionedQuery
    @PostMapping("/statdata")
    public R<?> statData(@RequestBody ChartCommonStatParam param) {
        ChartStatConfigVo statConfigVo = chartStatConfigService.findByStatCode(
                param.projectId(), Objects.requireNonNull(param.getStatCode(), "统计编码为空")
        );
        Assert.notNull(statConfigVo, "图表配置信息为空");
        return R.DATA(docSearchService.doEsStatReport(param, statConfigVo));
    }

    /**
     * 通过图表ID查询图表数据
     */
    @PermissionedQuery
    @PostMapping("/chart")
    public R<?> chartDataById(@RequestBody ChartCommonStatParam param) {
        return R.DATA(docSearchService.doEsStatReport(param));
    }

    /**
     * option格式的统计结果
     */
    @PermissionedQuery
    @PostMapping("/simple")
    public R<?> simpleChartView(@RequestParam(required = false) String code,
                                @RequestBody ChartCommonStatParam param) {
        if (StringUtils.isNotBlank(code)) {
            // A non-blank code query parameter overrides the statCode in the body; a blank or
            // missing code leaves the body's value in place.
            param.setStatCode(code);
        }
        EchartResult result = docSearchService.doEsStatReport(param);
        // Only the @data entry of the option is returned, or an empty immutable map when the
        // option has no such entry.
        return R.DATA(result.getOption().getOrDefault("@data", Map.of()));
    }

    /**
     * 刷新全部图表后处理（仅系统账号）
     */
    @PostMapping("/clear")
    public R<?> clearChartPostProcess() {
        CurrentUser.sysAccountRequired();
        return R.DATA(ChartPostProcessSupport.refreshAll());
    }

}
