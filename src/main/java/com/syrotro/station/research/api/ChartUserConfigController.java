/*
 * Serves REST endpoints for a user's saved chart configurations in a project: listing, fetching
 * one, creating, updating, deleting and reordering. Every endpoint except the single fetch reads
 * the caller's id with CurrentUser.getUserIdNonNull() and passes it to ChartUserConfigService
 * along with the request data. Create, update and delete also record the affected id on the
 * injected UserOperation, which is their operation-log entry.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.model.ChartUserConfig;
import com.syrotro.station.research.service.ChartUserConfigService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
import org.station.core.tool.api.R;

/**
 * 用户图表配置
 *
 */
@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/api/research/chart/user")
public class ChartUserConfigController {

    private final ChartUserConfigService chartUserConfigService;

    /**
     * 查询用户自定义图表列表
     * @return 用户配置清单
     */
    @PostMapping("/all")
    public R<List<ChartUserConfig>> getChartUserConfigPage(@RequestParam Integer projectId) {
        String userId = CurrentUser.getUserIdNonNull();
        // The full list for this project and caller is returned in one response. No paging happens
        // here.
        return R.DATA(chartUserConfigService.findAllByUser(projectId, userId));
    }


    @GetMapping("/{chartId}")
    public R<ChartUserConfig> getChartUserConfigById(@PathVariable Integer chartId) {
        // Looks the chart up by id alone. No user id is passed on this path.
        return R.DATA(chartUserConfigService.get(chartId));
    }


    @PostMapping("")
    public R<Integer> addChartUserConfig(@RequestBody ChartUserConfig data, @Operation(operate = "新增了", target = "用户图表")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        Integer id = chartUserConfigService.create(data, userId);
        // Sets the newly generated id as the logged target. id+"" gives its decimal text, so 42
        // becomes "42".
        operation.targetId(id+"");
        return R.DATA(id);
    }

    @PutMapping("")
    public R<Integer> updateChartUserConfig(@RequestBody ChartUserConfig data, @Operation(operate = "更新了", target = "用户图表")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        chartUserConfigService.modify(data, userId);
        // The id comes from the request body, so the logged target and the returned value are the
        // id the client sent.
        operation.targetId(data.getId()+"");
        return R.DATA(data.getId());
    }

    @DeleteMapping("")
    public R<Integer> deleteChartUserConfig(Integer id, @Operation(operate = "删除了", target = "用户图表")UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // id is an unannotated query parameter, for example ?id=7.
        int ret = chartUserConfigService.remove(id, userId, ChartUserConfig.class);
        // Any affected-row count other than exactly 1, such as 0 when nothing matched, throws
        // IllegalArgumentException with this message. In that case no target id is logged and no
        // OK is returned.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId(""+id);
        return R.OK("删除用户图表成功");
    }


    @PutMapping("/positions")
    public R<?> orderReset(@RequestBody List<Integer> ids) {
        String userId = CurrentUser.getUserIdNonNull();
        // The body is a JSON array of chart ids. Their order in the array, for example [5,3,9], is
        // the new order handed to the service.
        chartUserConfigService.modifyPositions(ids, userId);
        return R.OK("更新排序成功");
    }



}
