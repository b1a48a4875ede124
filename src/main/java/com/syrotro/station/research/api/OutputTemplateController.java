/*
 * Offers endpoints to page, create, update and delete custom export templates, and to list a
 * user's recent templates for a project. Each endpoint hands its data to OutputTemplateService.
 * Create, update and the recent list take the current user's id; paging and delete do not.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.model.OutputTemplate;
import com.syrotro.station.research.service.OutputTemplateService;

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
import org.station.core.log.ApiLog;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

/**
 * 自定义导出模版表
 *
 */
@Slf4j
@RestController
@RequestMapping("/api/research/output/template")
@RequiredArgsConstructor
public class OutputTemplateController {

    /**
     * The only collaborator; the controller keeps no state of its own.
     */
    private final OutputTemplateService outputTemplateService;

    @PostMapping("/page")
    public R<PageResult<OutputTemplate>> getOutputTemplatePage(@RequestBody PageQuery<OutputTemplate> pageQuery) {
        // Paging is driven wholly by the request body, with no user or project filter added here.
        return R.DATA(outputTemplateService.pageList(pageQuery));
    }

    @PostMapping("")
    public R<?> addOutputTemplate(@RequestBody OutputTemplate data) {
        // Throws before creating anything if no user is logged in.
        String userId = CurrentUser.getUserIdNonNull();
        Integer id = outputTemplateService.create(data, userId);
        // Unlike the configuration endpoints, this returns the new template's id.
        return R.DATA(id);
    }

    @PutMapping("")
    public R<Integer> updateOutputTemplate(@RequestBody OutputTemplate data) {
        String userId = CurrentUser.getUserIdNonNull();
        // The update target is the id inside the body; that same id is returned afterwards.
        outputTemplateService.modify(data, userId);
        return R.DATA(data.getId());
    }

    @ApiLog("删除自定义导出模版")
    @DeleteMapping("")
    public R<Integer> deleteOutputTemplate(Integer id) {
        int ret = outputTemplateService.deleteById(id);
        // Zero deleted rows still passes, so deleting an unknown id reports success; only more
        // than one affected row makes this throw.
        Assert.isTrue(ret <= 1,"数据删除失败");
        return R.OK("操作成功");
    }

    @GetMapping("/latest")
    public R<?> getLatestOutputTemplate(@RequestParam Integer projectId,
                                        @RequestParam(required = false) Integer eventId,
                                        @RequestParam(required = false) Integer limit) {
        String userId = CurrentUser.getUserIdNonNull();
        // eventId and limit are optional and are passed to the service as null when absent;
        // projectId is required.
        return R.DATA(outputTemplateService.recentTemplates(projectId, eventId, userId, limit));
    }
}
