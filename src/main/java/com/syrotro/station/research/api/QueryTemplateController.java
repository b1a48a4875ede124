/*
 * Exposes create, delete and recent-list endpoints for saved query templates, and each one passes
 * the current user's id to the template service along with the request data. Create and delete
 * also get an operation-log handle, and they set the affected template id on it only after the
 * service call returns.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.model.QueryTemplate;
import com.syrotro.station.research.service.QueryTemplateService;
import com.syrotro.station.research.vo.QueryTemplateVo;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping(value = "/api/research/query/template", produces = "application/json")
@RequiredArgsConstructor
public class QueryTemplateController {

    private final QueryTemplateService queryTemplateService;

    /**
     * 添加查询模版
     */
    @PostMapping("")
    public R<?> addQueryTemplate(@RequestBody QueryTemplateVo data,
                                 @Operation(operate = "新增了", target = "查询模版") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The service returns the new template's id, which goes only into the operation log; the
        // response itself carries just a message.
        Integer id = queryTemplateService.create(data, userId);
        operation.targetId(id + "");
        return R.OK("新增查询模版成功");
    }

    /**
     * 删除查询模版
     */
    @DeleteMapping("")
    public R<Integer> deleteQueryTemplate(Integer id,
                                          @Operation(operate = "删除了", target = "查询模版") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        int ret = queryTemplateService.remove(id, userId, QueryTemplate.class);
        // Exactly one row must be removed. Zero rows (no match for this id and user) or more fails
        // the Spring assertion with IllegalArgumentException, before the log target is set.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId(id + "");
        return R.OK("删除查询模版成功");
    }

    /**
     * 获取指定用户最近模版查询
     */
    @GetMapping("/latest")
    public R<List<QueryTemplateVo>> getLatestQueryTemplate(@RequestParam Integer projectId,
                                                           @RequestParam String queryType,
                                                           @RequestParam(required = false) Integer limit) {
        String userId = CurrentUser.getUserIdNonNull();
        // limit is optional and is passed on as null when the request omits it.
        return R.DATA(queryTemplateService.recentTemplates(projectId, queryType, userId, limit));
    }


}
