/*
 * Exposes HTTP endpoints over DomainFormConfig records: paged and filtered reads, lookup by id,
 * and create, update and delete. Each handler delegates to the single injected
 * DomainFormConfigService. The three write handlers also read the current user's id and record the
 * affected record id on the UserOperation argument. That id is recorded only after the service
 * call returns, so a call that throws records no target.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.model.DomainFormConfig;
import com.syrotro.station.research.service.DomainFormConfigService;
import com.syrotro.station.research.vo.DomainFormConfigVo;

import java.util.List;
import java.util.stream.Collectors;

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
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/research/domainform/config")
public class DomainFormConfigController {

    /**
     * Paging and filter criteria come entirely from the request body, and the service result is
     * passed through unchanged.
     */
    @PostMapping("/page")
    public R<?> getDomainFormConfigPage(@RequestBody PageQuery<DomainFormConfig> pageQuery) {
        return R.DATA(domainFormConfigService.pageList(pageQuery));
    }

    @GetMapping("/all")
    public R<List<DomainFormConfig>> getDomainFormConfigAll(@RequestParam Integer projectId, @RequestParam Integer eventId) {
        return R.DATA(domainFormConfigService.findAllByProjectAndEvent(projectId, eventId));
    }

    /**
     * Shares its name with the /all handler but adds form type ft to the filter. The filter is a
     * DomainFormConfig example object that selectList matches on.
     */
    @GetMapping("/bytype")
    public R<List<DomainFormConfig>> getDomainFormConfigAll(@RequestParam Integer projectId, @RequestParam Integer eventId,
                                                            @RequestParam String ft) {
        DomainFormConfig query = new DomainFormConfig();
        query.setProjectId(projectId);
        query.setEventId(eventId);
        query.setFormType(ft);
        List<DomainFormConfig> items = domainFormConfigService.selectList(query);
        // An empty result is returned as is. Otherwise each entity is replaced by its
        // DomainFormConfigVo form, which still fits List<DomainFormConfig> because from returns a
        // value assignable to that type.
        if (!items.isEmpty()) {
            items = items.stream().map(DomainFormConfigVo::from).collect(Collectors.toList());
        }
        return R.DATA(items);
    }

    @GetMapping("/{id}")
    public R<DomainFormConfig> getDomainFormConfigDetail(@PathVariable Integer id) {
        return R.DATA(domainFormConfigService.findById(id));
    }

    @PostMapping("")
    @ActionAccessControl(value = "research_domainform_config", name = "表单配置", module = "research_admin")
    public R<?> addDomainFormConfig(@RequestBody DomainFormConfigVo configVo,
                                    @Operation(operate = "新增了", target = "表单配置") UserOperation operation) {
        // The user id is passed to create along with the body. The id that create returns is what
        // gets logged below.
        String userId = CurrentUser.getUserIdNonNull();
        Integer id = domainFormConfigService.create(configVo, userId);
        // String concatenation turns a null id into the text "null" rather than throwing.
        operation.targetId("" + id);
        return R.OK("新增表单配置成功");
    }

    @PutMapping("")
    @ActionAccessControl(value = "research_domainform_config", name = "表单配置", module = "research_admin")
    public R<Integer> updateDomainFormConfig(@RequestBody DomainFormConfigVo configVo,
                                             @Operation(operate = "更新了", target = "表单配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        domainFormConfigService.modify(configVo, userId);
        // The logged target is the id the client sent in the body, not a value returned by modify.
        operation.targetId("" + configVo.getId());
        return R.OK("更新表单配置成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "research_domainform_config", name = "表单配置", module = "research_admin")
    public R<Integer> deleteDomainFormConfig(Integer id,
                                             @Operation(operate = "删除了", target = "表单配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        int ret = domainFormConfigService.remove(id, userId, DomainFormConfig.class);
        // Exactly one removed row counts as success. Zero or several rows make Assert.isTrue throw
        // IllegalArgumentException before the operation target is set.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId("" + id);
        return R.OK("删除表单配置成功");
    }

    /**
     * Injected through the only constructor below. It is final, so it is set once per controller
     * instance.
     */
    private final DomainFormConfigService domainFormConfigService;

    public DomainFormConfigController(DomainFormConfigService domainFormConfigService) {
        this.domainFormConfigService = domainFormConfigService;
    }
}
