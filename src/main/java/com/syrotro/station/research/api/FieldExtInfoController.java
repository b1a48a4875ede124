/*
 * Serves field extension property records: query-by-example listing, lookup by project and
 * property, and create, update and delete through FieldExtInfoService. Each write handler runs in
 * the same order: it reads the current user's id, calls the service, records the affected id on
 * the UserOperation, then clears the METADATA:FIELDEXT cache key. The clear runs only after the
 * service call returns, so a write that throws leaves the cache untouched.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.model.FieldExtInfo;
import com.syrotro.station.research.service.FieldExtInfoService;

import java.util.List;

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
import org.station.core.cache.utils.CacheUtil;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/research/field/extprop")
public class FieldExtInfoController {

    private final FieldExtInfoService fieldExtInfoService;

    public FieldExtInfoController(FieldExtInfoService fieldExtInfoService) {
        this.fieldExtInfoService = fieldExtInfoService;
    }

    @PostMapping("/list")
    public R<List<FieldExtInfo>> getFieldExtInfoList(@RequestBody FieldExtInfo query) {
        return R.DATA(fieldExtInfoService.findByQuery(query));
    }

    @PostMapping("")
    @ActionAccessControl(value = "research_field_extprop", name = "字段扩展属性", module = "research_admin")
    public R<FieldExtInfo> addFieldExtInfo(@RequestBody FieldExtInfo data,
                                           @Operation(operate = "新增了", target = "字段扩展属性") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        Integer id = fieldExtInfoService.create(data, userId);
        operation.targetId("" + id);
        // This key is cleared after each successful create, update and delete. Any new write
        // endpoint here should clear the same key after its service call.
        CacheUtil.clear("METADATA:FIELDEXT");
        return R.OK("新增字段扩展属性成功");
    }

    @PutMapping("")
    @ActionAccessControl(value = "research_field_extprop", name = "字段扩展属性", module = "research_admin")
    public R<Integer> updateFieldExtInfo(@RequestBody FieldExtInfo data,
                                         @Operation(operate = "更新了", target = "字段扩展属性") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        fieldExtInfoService.modify(data, userId);
        // The id logged is the one in the request body, since modify returns nothing that is used.
        operation.targetId("" + data.getId());
        CacheUtil.clear("METADATA:FIELDEXT");
        return R.OK("更新字段扩展属性成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "research_field_extprop", name = "字段扩展属性", module = "research_admin")
    public R<Integer> deleteFieldExtInfo(Integer id,
                                         @Operation(operate = "删除了", target = "字段扩展属性") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        int ret = fieldExtInfoService.remove(id, userId, FieldExtInfo.class);
        // Anything other than exactly one removed row throws here. That skips both the log target
        // and the cache clear.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId("" + id);
        CacheUtil.clear("METADATA:FIELDEXT");
        return R.OK("删除字段扩展属性成功");
    }

    @GetMapping("/byprop")
    public R<?> findFieldExtInfos(@RequestParam Integer projectId, @RequestParam String prop) {
        return R.DATA(fieldExtInfoService.findByProjectAndProp(projectId, prop));
    }
}
