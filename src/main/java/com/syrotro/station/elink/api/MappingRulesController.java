/*
 * REST endpoints under /api/elink/mapping read and edit three kinds of mapping records (script
 * processes, domain mappings and field mappings), copy rules between configurations, produce DSL
 * text for a configuration and rebuild a project's process scripts. Every write handler first
 * resolves the caller's id with CurrentUser.getUserIdNonNull and only then calls the service.
 * Script process writes also publish a ProcessScriptChangeEvent after the service call; domain and
 * field writes publish nothing. All handlers carry the same elink_mappings_rule access key except
 * the six linkable and linked lookups, which carry none.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.event.ProcessScriptChangeEvent;
import com.syrotro.station.elink.model.DomainMapping;
import com.syrotro.station.elink.model.FieldMapping;
import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.model.ScriptProcess;
import com.syrotro.station.elink.process.ProjectProcessScriptSupport;
import com.syrotro.station.elink.service.DomainMappingService;
import com.syrotro.station.elink.service.FieldMappingService;
import com.syrotro.station.elink.service.MappingConfigService;
import com.syrotro.station.elink.service.ScriptProcessService;
import com.syrotro.station.elink.vo.MappingCopyParam;
import com.syrotro.station.elink.vo.MappingRuleVo;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.SpringUtil;

@RestController
@RequiredArgsConstructor
@RequestMapping(value = "/api/elink/mapping", produces = MediaType.APPLICATION_JSON_VALUE)
public class MappingRulesController {

    private final MappingConfigService mappingConfigService;
    private final DomainMappingService domainMappingService;
    private final FieldMappingService fieldMappingService;
    private final ScriptProcessService scriptProcessService;
    private final ProjectProcessScriptSupport projectProcessScriptSupport;

    /**
     * 获取所有的映射细节配置
     *
     * @param query 查询条件
     * @return 响应结果
     */
    @PostMapping("/all")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<MappingRuleVo> allMappingInConfig(@RequestBody MappingConfig query) {
        // The same query object drives all three lookups. Their results go into MappingRuleVo in
        // the order script processes, domain mappings, field mappings.
        List<ScriptProcess> sps = scriptProcessService.findInConfig(query);
        List<DomainMapping> dms = domainMappingService.allByConfig(query);
        List<FieldMapping> fms = fieldMappingService.allByConfig(query);
        return R.DATA(new MappingRuleVo(sps, dms, fms));
    }

    /**
     * 复制映射规则
     *
     * @param param 复制参数
     * @return 响应结果
     */
    @PostMapping("/copy")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<?> copyMappingRules(@RequestBody MappingCopyParam param,
                                 @Operation(operate = "复制了", target = "推送映射规则")
                                 UserOperation operation) {
        mappingConfigService.copyMappingRules(param);
        // The log entry is filled only after copyMappingRules returns, so a copy that throws
        // leaves no target or comment. The empty-string concatenation turns the id into text:
        // target 12 and source 7 give targetId "12" and the comment "源配置ID=7". A null target id
        // becomes the text "null".
        operation.targetId("" + param.getTargetId()).comment("源配置ID=" + param.getSourceId());
        return R.OK("复制操作完成");
    }

    /**
     * 生成映射配置的DSL代码
     *
     * @param configId 配置ID
     * @return 响应结果
     */
    @PostMapping("/dsl")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<?> buildMappingRulesDsl(@RequestParam Integer configId) {
        return R.DATA(mappingConfigService.mappingRulesDslCode(configId));
    }

    /**
     * 查询关联分组域映射
     *
     * @param query 查询条件
     * @return 响应结果
     */
    @PostMapping("/domain/list")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<?> listDomainMapping(@RequestBody DomainMapping query) {
        // The query is passed through unchecked, unlike the field list below, which asserts its
        // keys first.
        return R.DATA(domainMappingService.selectList(query));
    }

    /**
     * 查询可关联的脚本过程
     *
     * @param query 查询条件
     * @return 响应结果
     */
    @PostMapping("/domain/linkable")
    public R<?> findLinkableDomainScript(@RequestBody DomainMapping query) {
        return R.DATA(domainMappingService.findScriptLinkable(query));
    }

    /**
     * 查询已被关联脚本过程
     *
     * @param scriptId 脚本ID
     * @return 响应结果
     */
    @PostMapping("/domain/linked")
    public R<?> findLinkedDomainScript(@RequestParam Integer scriptId) {
        return R.DATA(domainMappingService.findLinkedScripts(scriptId));
    }

    /**
     * 创建一个域名映射关联关系
     *
     * @param data 实体
     * @return 响应结果
     */
    @PostMapping("/domain")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<String> createDomainMapping(@RequestBody DomainMapping data) {
        // The user id is resolved before the service call, so a request with no current user stops
        // here and creates nothing.
        String userId = CurrentUser.getUserIdNonNull();
        domainMappingService.create(data, userId);
        return R.OK("新增数据推送配置成功");
    }

    /**
     * 修改域名映射配置
     *
     * @param data 实体
     * @return 响应结果
     */
    @PutMapping("/domain")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<String> modifyDomainMapping(@RequestBody DomainMapping data) {
        String userId = CurrentUser.getUserIdNonNull();
        domainMappingService.modify(data, userId);
        return R.OK("修改映射规则配置成功");
    }

    /**
     * 删除域名映射配置
     *
     * @param id 实体ID
     * @return 响应结果
     */
    @DeleteMapping("/domain")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<String> removeDomainMapping(@RequestParam Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        // The entity class goes to remove along with the id and user, telling that shared remove
        // call which record type to delete.
        domainMappingService.remove(id, userId, DomainMapping.class);
        return R.OK("删除映射规则配置成功");
    }

    /**
     * 查询关联字段映射
     *
     * @param query 查询条件
     * @return 响应结果
     */
    @PostMapping("/field/list")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<?> listFieldMapping(@RequestBody FieldMapping query) {
        // All four keys must be present. Spring's Assert.notNull throws IllegalArgumentException
        // with the given message, so a missing key stops the request before selectList runs.
        Assert.notNull(query.getProjectId(), "项目ID为空");
        Assert.notNull(query.getEventId(), "事件ID为空");
        Assert.notNull(query.getHospitalId(), "医院ID为空");
        Assert.notNull(query.getDomainName(), "分组域名为空");
        return R.DATA(fieldMappingService.selectList(query));
    }

    /**
     * 查询可关联的字段映射脚本过程
     *
     * @param query 查询条件
     * @return 响应结果
     */
    @PostMapping("/field/linkable")
    public R<?> findLinkableFieldScript(@RequestBody FieldMapping query) {
        return R.DATA(fieldMappingService.findScriptLinkable(query));
    }

    /**
     * 查询已被关联脚本过程
     *
     * @param scriptId 脚本ID
     * @return 响应结果
     */
    @PostMapping("/field/linked")
    public R<?> findLinkedFieldScript(@RequestParam Integer scriptId) {
        return R.DATA(fieldMappingService.findLinkedScripts(scriptId));
    }

    /**
     * 创建一个字段映射关联关系
     *
     * @param data 实体
     * @return 响应结果
     */
    @PostMapping("/field")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<String> createFieldMapping(@RequestBody FieldMapping data) {
        String userId = CurrentUser.getUserIdNonNull();
        fieldMappingService.create(data, userId);
        return R.OK("新增字段映射规则成功");
    }

    /**
     * 修改字段映射配置
     *
     * @param data 实体
     * @return 响应结果
     */
    @PutMapping("/field")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<String> modifyFieldMapping(@RequestBody FieldMapping data) {
        String userId = CurrentUser.getUserIdNonNull();
        fieldMappingService.modify(data, userId);
        return R.OK("修改字段映射规则配置成功");
    }

    /**
     * 删除字段映射配置
     *
     * @param id 实体ID
     * @return 响应结果
     */
    @DeleteMapping("/field")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<String> removeFieldMapping(@RequestParam Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        fieldMappingService.remove(id, userId, FieldMapping.class);
        return R.OK("删除字段映射规则配置成功");
    }

    /**
     * 查询脚本过程列表
     *
     * @param query 查询条件
     * @return 响应结果
     */
    @PostMapping("/script/list")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<?> listScriptProcess(@RequestBody ScriptProcess query) {
        // Only the project id is required here; any other fields in the query are optional.
        Assert.notNull(query.getProjectId(), "项目ID为空");
        return R.DATA(scriptProcessService.selectList(query));
    }

    /**
     * 重新编译构建脚本
     *
     * @param projectId 项目ID
     * @return 响应结果
     */
    @PostMapping("/script/build")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<?> buildPatientProcessScripts(@RequestParam Integer projectId) {
        // Rebuilds the scripts for the whole project at once, not for one script.
        projectProcessScriptSupport.refresh(projectId);
        return R.OK("服务端编译加载成功");
    }

    /**
     * 查询可以添加的脚本过程
     *
     * @param query 查询条件
     * @return 响应结果
     */
    @PostMapping("/script/linkable")
    public R<?> findLinkableScriptProcess(@RequestBody ScriptProcess query) {
        return R.DATA(scriptProcessService.findScriptLinkable(query));
    }

    /**
     * 查询已被关联脚本过程
     *
     * @param scriptId 脚本ID
     * @return 响应结果
     */
    @PostMapping("/script/linked")
    public R<?> findLinkedScriptProcess(@RequestParam Integer scriptId) {
        return R.DATA(scriptProcessService.findLinkedScripts(scriptId));
    }

    /**
     * 创建脚本过程
     *
     * @param data 实体
     * @return 响应结果
     */
    @PostMapping("/script")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<String> createScriptProcess(@RequestBody ScriptProcess data) {
        String userId = CurrentUser.getUserIdNonNull();
        scriptProcessService.create(data, userId);
        // The event is published only after create returns, so it is skipped if create throws.
        // Listeners receive the same request object that was passed to create.
        SpringUtil.publishEvent(new ProcessScriptChangeEvent(this, data));
        return R.OK("新增脚本过程成功");
    }

    /**
     * 修改脚本过程配置
     *
     * @param data 实体
     * @return 响应结果
     */
    @PutMapping("/script")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<String> modifyScriptProcess(@RequestBody ScriptProcess data) {
        String userId = CurrentUser.getUserIdNonNull();
        // The same event type as in create is published after the update. The delete handler below
        // publishes it as well, so listeners receive every script change.
        scriptProcessService.modify(data, userId);
        SpringUtil.publishEvent(new ProcessScriptChangeEvent(this, data));
        return R.OK("修改脚本过程成功");
    }

    /**
     * 删除脚本过程
     *
     * @param id 实体ID
     * @return 响应结果
     */
    @DeleteMapping("/script")
    @ActionAccessControl(value = "elink_mappings_rule", name = "映射规则配置", module = "elink_etl")
    public R<String> removeScriptProcess(@RequestParam Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        // A soft delete: the record is loaded, marked IBaseDto.DELETED, given the modifying user
        // and saved with update. The change event carries the loaded entity, not just the id. If
        // no record matches the id, nothing is saved or published, but the reply still reports
        // success.
        ScriptProcess entity = scriptProcessService.get(id);
        if (Objects.nonNull(entity)) {
            entity.setStatus(IBaseDto.DELETED);
            entity.setModifyUser(userId);
            scriptProcessService.update(entity);
            SpringUtil.publishEvent(new ProcessScriptChangeEvent(this, entity));
        }
        return R.OK("删除脚本过程成功");
    }
}
