/*
 * Serves JSON REST endpoints for chart statistic configurations and passes each call to
 * ChartStatConfigService. Four read endpoints list by project, page, fetch by id, and fetch by
 * project plus stat code, all without any action check. Create, update, the communal toggle and
 * delete require the research_chart_config action under the research admin module. These endpoints
 * pass the current user's id to the service and log a UserOperation with the affected id.
 */
package com.syrotro.station.research.api;

import static com.syrotro.station.research.ResearchPlugin.RESEARCH_ADMIN;

import com.syrotro.station.research.model.ChartStatConfig;
import com.syrotro.station.research.service.ChartStatConfigService;
import com.syrotro.station.research.vo.ChartStatConfigVo;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.R;

/**
 * 图表配置管理接口
 */
@Slf4j
@RestController
@RequestMapping(value = "/api/research/chart/config", produces = MediaType.APPLICATION_JSON_VALUE)
@RequiredArgsConstructor
public class ChartStatConfigController {

    private final ChartStatConfigService chartStatConfigService;

    @PostMapping("/list")
    public R<?> listChartStatConfig(@RequestParam Integer projectId) {
        return R.DATA(chartStatConfigService.selectByProject(projectId));
    }

    @PostMapping("/page")
    public R<?> pageChartStatConfig(@RequestBody PageQuery<ChartStatConfig> pageQuery) {
        return R.DATA(chartStatConfigService.pageList(pageQuery));
    }

    @GetMapping("/{configId}")
    public R<ChartStatConfigVo> getChartStatConfig(@PathVariable Integer configId) {
        return R.DATA(chartStatConfigService.findById(configId));
    }

    /**
     * Both parameters are required, and the lookup is scoped to projectId as well as to code.
     */
    @GetMapping("/bycode")
    public R<ChartStatConfigVo> getChartStatConfigByCode(@RequestParam Integer projectId, @RequestParam String code) {
        return R.DATA(chartStatConfigService.findByStatCode(projectId, code));
    }

    @PostMapping("")
    @ActionAccessControl(value = "research_chart_config", name = "图表配置管理", module = RESEARCH_ADMIN)
    public R<?> addChartStatConfig(@RequestBody ChartStatConfigVo data,
                                          @Operation(operate = "新增了", target = "图表配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // Only a success message is returned; the new id is recorded in the operation log.
        Integer id = chartStatConfigService.create(data, userId);
        operation.targetId("" + id);
        return R.OK("新增图表配置成功");
    }

    @PutMapping("")
    @ActionAccessControl(value = "research_chart_config", name = "图表配置管理", module = RESEARCH_ADMIN)
    public R<Integer> updateChartStatConfig(@RequestBody ChartStatConfigVo data,
                                         @Operation(operate = "更新了", target = "图表配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        chartStatConfigService.modify(data, userId);
        // The target id comes from the body, so a body without an id logs the string "null".
        operation.targetId("" + data.getId());
        return R.OK("更新图表配置成功");
    }

    /**
     * 设置/取消公用配置
     */
    @PutMapping("/communal")
    @ActionAccessControl(value = "research_chart_config", name = "图表配置管理", module = RESEARCH_ADMIN)
    public R<Integer> toggleChartStatConfigCommunalValue(@RequestParam Integer id,
                                       @Operation(operate = "更新了", target = "图表配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // Only the id is sent by the client; the service works out the new communal value itself.
        chartStatConfigService.toggleCommunal(id, userId);
        operation.targetId("" + id);
        return R.OK("更新图表配置成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "research_chart_config", name = "图表配置管理", module = RESEARCH_ADMIN)
    public R<Integer> deleteChartStatConfig(Integer id,
                                      @Operation(operate = "删除了", target = "图表配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        int ret = chartStatConfigService.remove(id, userId, ChartStatConfig.class);
        // A removal count other than one throws before the target is logged and before the success
        // reply is built.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId("" + id);
        return R.OK("删除图表配置成功");
    }

}
