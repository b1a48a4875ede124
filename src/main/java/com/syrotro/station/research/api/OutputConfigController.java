/*
 * Provides create, read, update and delete endpoints for export configurations, each delegating to
 * OutputConfigService. Writes require the current user's id and pass through access control.
 * Create and update first call writeConfig on the incoming view object and then record the
 * affected id on the injected UserOperation for the operation log.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.model.OutputConfig;
import com.syrotro.station.research.service.OutputConfigService;
import com.syrotro.station.research.vo.OutputConfigVo;

import java.util.List;

import lombok.RequiredArgsConstructor;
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
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

/**
 * 导出配置表
 *
 */
@Slf4j
@RestController
@RequestMapping("/api/research/output/config")
@RequiredArgsConstructor
public class OutputConfigController {

    /**
     * Holds all persistence for these endpoints; the controller itself keeps no state.
     */
    private final OutputConfigService outputConfigService;

    /**
     * The paging and filter rules come entirely from the body; the controller adds no project or
     * user scoping.
     */
    @PostMapping("/page")
    public R<PageResult<OutputConfig>> getOutputConfigPage(@RequestBody PageQuery<OutputConfig> pageQuery) {
        return R.DATA(outputConfigService.pageList(pageQuery));
    }

    @GetMapping("/all")
    public R<List<OutputConfig>> getOutputConfigAll(@RequestParam Integer projectId) {
        // projectId is a required request parameter, so omitting it fails binding before the
        // service is called.
        return R.DATA(outputConfigService.findAllByProject(projectId));
    }

    @GetMapping("/{id}")
    public R<OutputConfig> getOutputConfigDetail(@PathVariable Integer id) {
        return R.DATA(outputConfigService.findById(id));
    }

    @PostMapping("")
    @ActionAccessControl(value = "research_output_config", name = "导出配置",
            module = "research_admin")
    public R<OutputConfig> addOutputConfig(@RequestBody OutputConfigVo configVo,
                                @Operation(operate = "新增了", target = "导出配置") UserOperation operation) {
        // Fails the request if no user is logged in, before anything is written.
        String userId = CurrentUser.getUserIdNonNull();
        // Must run before create, because the service receives the view object as writeConfig
        // leaves it.
        configVo.writeConfig();
        Integer id = outputConfigService.create(configVo, userId);
        // String concatenation turns a null id into the text "null" rather than throwing.
        operation.targetId(id + "");
        // The reply carries only a message, not the new id or entity.
        return R.OK("新增导出配置成功");
    }

    @PutMapping("")
    @ActionAccessControl(value = "research_output_config", name = "导出配置",
            module = "research_admin")
    public R<Integer> updateOutputConfig(@RequestBody OutputConfigVo configVo,
                                         @Operation(operate = "更新了", target = "导出配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The same ordering as in create applies: writeConfig first, then modify.
        configVo.writeConfig();
        outputConfigService.modify(configVo, userId);
        // The id logged is the one sent in the body, not a value returned by the service.
        operation.targetId(configVo.getId() + "");
        return R.OK("更新导出配置成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "research_output_config", name = "导出配置",
            module = "research_admin")
    public R<Integer> deleteOutputConfig(Integer id,
                                         @Operation(operate = "删除了", target = "导出配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The entity class is passed so the service knows which table the removal targets.
        int ret = outputConfigService.remove(id, userId, OutputConfig.class);
        // Anything other than exactly one affected row throws here, so the log target id is set
        // only after a successful single-row delete.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId(id + "");
        return R.OK("删除导出配置成功");
    }

}
