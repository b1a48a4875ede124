/*
 * Manages links between meta domains and fields under /api/meta/domain/field with create, update
 * and delete endpoints, each gated by the metadata_domain_field permission. Every handler first
 * takes the current user id, calls MetaDomainFieldService with it, then records the affected id on
 * the injected UserOperation.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.MetadataPlugin;
import com.syrotro.station.metadata.model.MetaDomainField;
import com.syrotro.station.metadata.service.MetaDomainFieldService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

/**
 * 分组域对应的字段信息管理
 */
@Slf4j
@RestController
@RequestMapping("/api/meta/domain/field")
@AllArgsConstructor
public class MetaDomainFieldController {

    private final MetaDomainFieldService metaDomainFieldService;

    /**
     * 新增一个元分组域与字段关联信息
     *
     * @param data 数据
     * @return 操作结果
     */
    @PostMapping("")
    @ActionAccessControl(value = "metadata_domain_field", name = "分组模版配置", module = MetadataPlugin.MODULE_DOMAIN)
    public R<MetaDomainField> addMetaDomainField(@RequestBody MetaDomainField data,
                                                 @Operation(operate = "新增了", target = "元分组域字段关系") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The id returned by create is used only for the operation log; the response is a fixed
        // success message.
        Integer id = metaDomainFieldService.create(data, userId);

        operation.targetId(id + "");
        return R.OK("新增元分组域字段关系成功");
    }

    /**
     * 更新一个元分组与字段关联信息
     *
     * @param data 数据
     * @return 操作结果
     */
    @PutMapping("")
    @ActionAccessControl(value = "metadata_domain_field", name = "分组模版配置", module = MetadataPlugin.MODULE_DOMAIN)
    public R<Integer> updateMetaDomainField(@RequestBody MetaDomainField data,
                                            @Operation(operate = "更新了", target = "元分组域字段关系") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        metaDomainFieldService.modify(data, userId);

        // On update the logged id is read from the posted body, so a body without an id logs the
        // text null.
        operation.targetId(data.getId() + "");
        return R.OK("更新元分组域字段关系成功");
    }


    /**
     * 删除一个元分组域与字段关联信息
     *
     * @param id 关联信息Id
     * @return 成功标识
     */
    @DeleteMapping("")
    @ActionAccessControl(value = "metadata_domain_field", name = "分组模版配置", module = MetadataPlugin.MODULE_DOMAIN)
    public R<Integer> deleteMetaDomainField(Integer id,
                                            @Operation(operate = "删除了", target = "元分组域字段关系") UserOperation operation) {
        // id is bound from a request parameter because it has no annotation; a missing id arrives
        // as null and is passed to remove as it is.
        String userId = CurrentUser.getUserIdNonNull();
        int ret = metaDomainFieldService.remove(id, userId, MetaDomainField.class);
        // The deletion counts as failed unless exactly one row was removed, and the assertion
        // throws before the target id is set, so a failed delete records no target.
        Assert.isTrue(ret == 1, "数据删除失败");

        operation.targetId(id + "");
        return R.OK("删除元分组域字段关系成功");
    }
}
