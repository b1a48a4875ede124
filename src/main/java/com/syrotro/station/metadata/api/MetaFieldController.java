/*
 * Serves meta field endpoints under /api/meta/field: listing field features, paged and list
 * queries, name lookups, the project fields linked to a field name, and create, update and delete.
 * Reads go to MetaFieldService, except the linked lookup, which asks ProjectFieldService by name.
 * Writes are gated by the metadata_field permission and share one order: current user id, service
 * call, then the target id on the UserOperation used by the operation log.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.MetadataPlugin;
import com.syrotro.station.metadata.model.MetaField;
import com.syrotro.station.metadata.service.MetaFieldService;
import com.syrotro.station.metadata.service.ProjectFieldService;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.index.internal.FieldFeature;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.LabelValue;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

/**
 * 元数据字段管理
 */
@Slf4j
@RestController
@RequestMapping("/api/meta/field")
@AllArgsConstructor
public class MetaFieldController {

    private final MetaFieldService metaFieldService;

    private final ProjectFieldService projectFieldService;

    @GetMapping("/features")
    public R<?> findAllFieldFeatures() {
        // Each FieldFeature constant becomes a LabelValue of its label field and its constant
        // name, kept in declaration order.
        List<LabelValue> items = Arrays.stream(FieldFeature.values()).map(o -> new LabelValue(o.label, o.name())).toList();
        return R.DATA(items);
    }

    /**
     * 查询元字段分页数据
     *
     * @param pageQuery 分页数据信息
     * @return 元字段分页信息
     */
    @PostMapping("/page")
    @ActionAccessControl(value = "metadata_field", name = "字段模版配置", module = MetadataPlugin.MODULE_FIELD)
    public R<PageResult<MetaField>> getMetaFieldPage(@RequestBody PageQuery<MetaField> pageQuery) {
        return R.DATA(metaFieldService.pageList(pageQuery));
    }

    /**
     * 根据名称查询元字段信息
     *
     * @param metaField 查询条件
     * @return 元字段信息
     */
    @PostMapping("/findByName")
    public R<?> checkExistsOfFieldByName(@RequestBody MetaField metaField) {
        // Only the name from the body is used, so a client can post an object that holds just that
        // field.
        MetaField exists = metaFieldService.findByName(metaField.getName());
        return R.DATA(exists);
    }

    /**
     * 根据查询条件获取元字段信息
     *
     * @param pageQuery 分页数据信息
     * @return 元字段
     */
    @PostMapping("/list")
    public R<List<MetaField>> getMetaDomainByQuery(@RequestBody PageQuery<MetaField> pageQuery) {
        // Lists meta fields from the query object and the page size only; no page number is read,
        // so no PageResult is built.
        return R.DATA(metaFieldService.listByQuery(pageQuery.getOrDefaultQuery(MetaField::new), pageQuery.getPageSize()));
    }

    @PostMapping("/linked")
    public R<?> findLinkedInProject(@RequestBody MetaField metaField) {
        // Matching uses the field's name alone, so the result depends only on metaField.getName()
        // and not on its id.
        return R.DATA(projectFieldService.findByName(metaField.getName()));
    }

    /**
     * 新增一个元字段信息
     *
     * @param data 数据
     * @return 操作结果
     */
    @PostMapping("")
    @ActionAccessControl(value = "metadata_field", name = "字段模版配置", module = MetadataPlugin.MODULE_FIELD)
    public R<MetaField> addMetaField(@RequestBody MetaField data,
                                     @Operation(operate = "新增了", target = "元字段") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        Integer id = metaFieldService.create(data, userId);

        // The new id is recorded as text on the operation log; the response itself carries only a
        // message.
        operation.targetId(id + "");
        return R.OK("新增元字段成功");
    }

    /**
     * 更新一个元字段信息
     *
     * @param data 数据
     * @return 操作结果
     */
    @PutMapping("")
    @ActionAccessControl(value = "metadata_field", name = "字段模版配置", module = MetadataPlugin.MODULE_FIELD)
    public R<Integer> updateMetaField(@RequestBody MetaField data,
                                      @Operation(operate = "更新了", target = "元字段") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        metaFieldService.modify(data, userId);

        // The logged id comes from the posted body rather than from the service.
        operation.targetId(data.getId() + "");
        return R.OK("更新元字段成功");
    }


    /**
     * 删除一个元字段信息
     *
     * @param id 元字段Id
     * @return 成功标识
     */
    @DeleteMapping("")
    @ActionAccessControl(value = "metadata_field", name = "字段模版配置", module = MetadataPlugin.MODULE_FIELD)
    public R<Integer> deleteMetaField(Integer id,
                                      @Operation(operate = "删除了", target = "元字段") UserOperation operation) {
        // id is bound from a request parameter of the same name because it has no annotation, and
        // it may be null if omitted.
        String userId = CurrentUser.getUserIdNonNull();
        int ret = metaFieldService.remove(id, userId, MetaField.class);
        // Anything other than exactly one removed row fails the assertion, which throws before the
        // target id is logged.
        Assert.isTrue(ret == 1, "数据删除失败");

        operation.targetId(id + "");
        return R.OK("删除元字段成功");
    }
}
