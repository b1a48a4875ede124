/*
 * Serves CRUD and lookup endpoints for meta domains under /api/meta/domain, plus helpers that list
 * domain features and the fields inside or outside a domain. Queries pass straight to
 * MetaDomainService, MetaDomainFieldService or MetaFieldService. Each write follows the same
 * order: resolve the current user id, call the service with it, record the target id on the
 * injected UserOperation for the operation log, then answer with a fixed message.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.MetadataPlugin;
import com.syrotro.station.metadata.model.MetaDomain;
import com.syrotro.station.metadata.service.MetaDomainFieldService;
import com.syrotro.station.metadata.service.MetaDomainService;
import com.syrotro.station.metadata.service.MetaFieldService;
import com.syrotro.station.metadata.vo.MetaDomainFieldVo;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.index.internal.DomainFeature;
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
 * 元分组域管理
 */
@Slf4j
@RestController
@RequestMapping("/api/meta/domain")
@AllArgsConstructor
public class MetaDomainController {

    private final MetaDomainService metaDomainService;

    private final MetaFieldService metaFieldService;

    private final MetaDomainFieldService metaDomainFieldService;

    @GetMapping("/features")
    public R<?> findAllDomainFeatures() {
        // Each DomainFeature constant becomes a LabelValue of its label field and its constant
        // name, in declaration order, so clients can fill a picker without hard-coding the values.
        List<LabelValue> items = Arrays.stream(DomainFeature.values()).map(o -> new LabelValue(o.label, o.name())).toList();
        return R.DATA(items);
    }

    /**
     * 查询元分组域分页数据
     *
     * @param pageQuery 分页数据信息
     * @return 元分组域分页信息
     */
    @PostMapping("/page")
    @ActionAccessControl(value = "metadata_domain_field", name = "分组模版配置", module = MetadataPlugin.MODULE_DOMAIN)
    public R<PageResult<MetaDomain>> getMetaDomainPage(@RequestBody PageQuery<MetaDomain> pageQuery) {
        return R.DATA(metaDomainService.pageList(pageQuery));
    }

    /**
     * 根据查询条件获取元分组域信息
     *
     * @param pageQuery 分页数据信息
     * @return 元分组域列表
     */
    @PostMapping("/list")
    public R<List<MetaDomain>> getMetaDomainByQuery(@RequestBody PageQuery<MetaDomain> pageQuery) {
        // Only the query object and the page size are used; no page number is read, so the result
        // is a plain list rather than a PageResult.
        return R.DATA(metaDomainService.listByQuery(pageQuery.getOrDefaultQuery(MetaDomain::new), pageQuery.getPageSize()));
    }

    /**
     * 根据名称查询元分组域信息
     *
     * @param metaDomain 查询条件
     * @return 元分组域信息
     */
    @PostMapping("/findByName")
    public R<?> checkExistsOfDomainByName(@RequestBody MetaDomain metaDomain) {
        // Only the name of the posted object is used; every other field in the body is ignored.
        MetaDomain exists = metaDomainService.findByName(metaDomain.getName());
        return R.DATA(exists);
    }

    /**
     * 根据元分组域查找所有的元字段
     *
     * @param domainId 分组域id
     * @return 字段信息
     */
    @GetMapping("/fields")
    public R<List<MetaDomainFieldVo>> allFieldByDomainId(Integer domainId) {
        // domainId has no annotation, so Spring binds it from a request parameter of the same name
        // and passes null when that parameter is absent.
        return new R<>(metaDomainFieldService.allFieldByDomainId(domainId));
    }

    /**
     * The lookup of fields outside a group goes to MetaFieldService, not MetaDomainFieldService,
     * and takes the whole page query.
     */
    @PostMapping("/subfields")
    public R<?> fetchAllMetaFieldsNotInGroup(@RequestBody PageQuery<MetaDomainFieldVo> pageQuery) {
        return R.DATA(metaFieldService.findMetaFieldNotInGroup(pageQuery));
    }

    /**
     * 新增一个元分组域信息
     *
     * @param data 数据
     * @return 操作结果
     */
    @PostMapping("")
    @ActionAccessControl(value = "metadata_domain_field", name = "分组模版配置", module = MetadataPlugin.MODULE_DOMAIN)
    public R<MetaDomain> addMetaDomain(@RequestBody MetaDomain data,
                                       @Operation(operate = "新增了", target = "元分组域") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();

        Integer id = metaDomainService.create(data, userId);

        // The id is turned into text by concatenation, so the log gets the new id even though the
        // response carries only a message.
        operation.targetId(id + "");
        return R.OK("新增元分组域成功");
    }

    /**
     * 更新一个元分组域信息
     *
     * @param data 数据
     * @return 操作结果
     */
    @PutMapping("")
    @ActionAccessControl(value = "metadata_domain_field", name = "分组模版配置", module = MetadataPlugin.MODULE_DOMAIN)
    public R<Integer> updateMetaDomain(@RequestBody MetaDomain data,
                                       @Operation(operate = "更新了", target = "元分组域") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        metaDomainService.modify(data, userId);

        // Here the target id comes from the posted body, not from the service result.
        operation.targetId(data.getId() + "");
        return R.OK("更新元分组域成功");
    }


    /**
     * 删除一个元分组域信息
     *
     * @param id 元分组域Id
     * @return 成功标识
     */
    @DeleteMapping("")
    @ActionAccessControl(value = "metadata_domain_field", name = "分组模版配置", module = MetadataPlugin.MODULE_DOMAIN)
    public R<Integer> deleteMetaDomain(Integer id,
                                       @Operation(operate = "删除了", target = "元分组域") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // ret must be exactly 1: zero rows, as for an unknown id, and more than one row both fail
        // the assertion, and the target id is then never recorded.
        int ret = metaDomainService.remove(id, userId, MetaDomain.class);
        Assert.isTrue(ret == 1, "数据删除失败");

        operation.targetId(id + "");
        return R.OK("删除元分组域成功");
    }
}
