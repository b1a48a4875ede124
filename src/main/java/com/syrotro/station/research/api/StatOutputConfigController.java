/*
 * Serves statistic output configuration records: a paged listing, a per-project listing, lookup by
 * id, linking and unlinking users to a configuration, and create, update and delete. Only the
 * three write endpoints carry the action access annotation, and all three use the same key. The
 * write endpoints pass the current user's id to the service along with the body.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.model.StatOutputConfig;
import com.syrotro.station.research.service.StatOutputConfigService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/research/stat/output")
@RequiredArgsConstructor
public class StatOutputConfigController {

    private final StatOutputConfigService statOutputConfigService;

    /**
     * 输出配置分页查询
     */
    @PostMapping("/page")
    public R<PageResult<StatOutputConfig>> getOutputConfigPage(@RequestBody PageQuery<StatOutputConfig> pageQuery) {
        // The page query body carries both the paging values and a StatOutputConfig used as the
        // filter, and the service's PageResult is returned unchanged.
        return R.DATA(statOutputConfigService.pageList(pageQuery));
    }

    /**
     * 所有输出配置查询
     */
    @GetMapping("/all")
    public R<List<StatOutputConfig>> getOutputConfigAll(@RequestParam Integer projectId) {
        return R.DATA(statOutputConfigService.findAllByProject(projectId));
    }

    /**
     * 关联输出配置用户
     */
    @PostMapping("/link")
    public R<?> linkOutputConfigToUser(@RequestParam Integer projectId,
                                    @RequestParam Integer configId,
                                    @RequestParam String userId) {
        // projectId, configId and userId are all required request parameters, so Spring rejects
        // the call with a 400 before the service runs if any of them is missing.
        statOutputConfigService.linkUser(projectId, configId, userId);
        return R.OK();
    }

    /**
     * 取消关联输出配置用户
     */
    @PostMapping("/unlink")
    public R<?> unlinkOutputConfigUser(@RequestParam Integer projectId,
                                    @RequestParam Integer configId,
                                    @RequestParam String userId) {
        // Takes the same three required parameters as link, so one project, configuration and user
        // triple identifies what to unlink.
        statOutputConfigService.unlinkUser(projectId, configId, userId);
        return R.OK();
    }

    /**
     * 查询输出配置已关联的用户
     */
    @GetMapping("/linked")
    public R<?> linkedOutputConfigUser(@RequestParam Integer configId) {
        return R.DATA(statOutputConfigService.findLinkedUsers(configId));
    }

    /**
     * 根据ID获取输出配置详情
     */
    @GetMapping("/detail")
    public R<StatOutputConfig> getOutputConfigDetail(@RequestParam Integer id) {
        return R.DATA(statOutputConfigService.findById(id));
    }

    /**
     * 添加输出配置
     */
    @PostMapping("")
    @ActionAccessControl(value = "research_output_config", name = "导出配置", module = "research_admin")
    public R<?> addOutputConfig(@RequestBody StatOutputConfig data) {
        String userId = CurrentUser.getUserIdNonNull();
        // The id returned by the service is the response payload, whereas update and delete answer
        // with a message only.
        Integer id = statOutputConfigService.create(data, userId);
        return R.DATA(id);
    }

    /**
     * 修改输出配置
     */
    @PutMapping("")
    @ActionAccessControl(value = "research_output_config", name = "导出配置", module = "research_admin")
    public R<Integer> updateOutputConfig(@RequestBody StatOutputConfig data) {
        String userId = CurrentUser.getUserIdNonNull();
        // The outcome of modify is not inspected; the success message is returned whenever the
        // call does not throw.
        statOutputConfigService.modify(data, userId);
        return R.OK("更新导出配置成功");
    }

    /**
     * 删除输出配置
     */
    @DeleteMapping("")
    @ActionAccessControl(value = "research_output_config", name = "导出配置", module = "research_admin")
    public R<Integer> deleteOutputConfig(Integer id) {
        // id binds from a plain request parameter and is null when absent.
        String userId = CurrentUser.getUserIdNonNull();
        int ret = statOutputConfigService.remove(id, userId, StatOutputConfig.class);
        // Deletion must affect exactly one row; otherwise the Spring assertion throws
        // IllegalArgumentException with the failure message.
        Assert.isTrue(ret == 1, "数据删除失败");
        return R.OK("删除导出配置成功");
    }

}
