/*
 * Manages data mapping configurations keyed by project, event and hospital, and turns their stored
 * rules into transformation output. Create, modify, lookup and paged listing use the persistence
 * methods inherited from IntIdService. configFilterFields and copyMappingRules each coordinate the
 * filter, field mapping, domain mapping and script process services inside one transaction.
 * buildTransformContext and mappingRulesDslCode load the same three rule sets and drop domains and
 * fields that are absent from the project's current release. The first registers the rules on a
 * TransformContext and the second renders them as DSL source text; both branch on the same script
 * and mapping types, so a new type needs handling in each.
 */
package com.syrotro.station.elink.service;

import com.google.common.collect.Table;
import com.syrotro.station.elink.model.DomainMapping;
import com.syrotro.station.elink.model.FieldMapping;
import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.model.ScriptType;
import com.syrotro.station.elink.vo.DomainMappingVo;
import com.syrotro.station.elink.vo.FieldMappingVo;
import com.syrotro.station.elink.vo.MappingCopyParam;
import com.syrotro.station.elink.vo.MappingFilterVo;
import com.syrotro.station.elink.vo.ScriptProcessVo;
import com.syrotro.station.metadata.release.ProjectRelease;
import com.syrotro.station.metadata.service.ProjectInfoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.dsl.DomainTransform;
import org.easydoc.dsl.FieldTransform;
import org.easydoc.dsl.TransformContext;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Slf4j
@Service
@RequiredArgsConstructor
public class MappingConfigService extends IntIdService<MappingConfig> {

    /**
     * Collaborators injected through the Lombok-generated constructor; each owns one rule set
     * hanging off a config.
     */
    private final MappingFilterService filterFieldsService;
    private final ScriptProcessService scriptProcessService;
    private final DomainMappingService domainMappingService;
    private final FieldMappingService fieldMappingService;
    private final ProjectInfoService projectInfoService;

    /**
     * Requires all three key ids and rejects a second config for the same project, event and
     * hospital; a failed Assert throws IllegalArgumentException with the given message. Returns
     * the id read back from data after insertOne.
     */
    public Integer create(@NonNull MappingConfig data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");

        Assert.isNull(checkExists(data), "相同医院的配置已存在，请勿重复配置");

        data.setCreateUser(userId);
        int ret = this.insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    private MappingConfig checkExists(MappingConfig data) {
        return this.getByProjectEventHospital(data.getProjectId(),data.getEventId(),data.getHospitalId());
    }

    /**
     * Builds a probe entity from the three ids and returns the first match, or null when the list
     * is empty; callers treat null as "no config".
     */
    public MappingConfig getByProjectEventHospital(Integer projectId,Integer eventId,Integer hospitalId){
        MappingConfig query = new MappingConfig();
        query.setProjectId(projectId);
        query.setEventId(eventId);
        query.setHospitalId(hospitalId);
        List<MappingConfig> configs = this.selectList(query);
        return configs.isEmpty()? null:configs.get(0);
    }

    /**
     * Unlike create, this does not check for another config with the same key, and it fails unless
     * exactly one row is updated.
     */
    public void modify(@NonNull MappingConfig data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");

        data.setModifyUser(userId);
        int ret = this.update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * Always restricts to rows with NORMAL status; every other criterion is added only when its
     * query value is present. The hospital name is a substring match, e.g. "Union" becomes LIKE
     * "%Union%".
     */
    private Condition buildQuery(@NonNull MappingConfig query) {
        Condition condition = new Condition(MappingConfig.class);
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if(Objects.nonNull(query.getProjectId())) criteria.andEqualTo("projectId", query.getProjectId());
        if(Objects.nonNull(query.getHospitalId())) criteria.andEqualTo("hospitalId", query.getHospitalId());
        if(StringUtils.isNotBlank(query.getHospitalName())) criteria.andLike("hospitalName", "%" + query.getHospitalName() + "%");
        if(StringUtils.isNotBlank(query.getDiseaseType())) criteria.andEqualTo("diseaseType", query.getDiseaseType());
        return condition;
    }

    /**
     * An absent query falls back to an empty MappingConfig, so only the status filter applies;
     * results come newest first.
     */
    public PageResult<MappingConfig> pageList(@NonNull PageQuery<MappingConfig> pageQuery) {
        MappingConfig query = pageQuery.getOrDefaultQuery(MappingConfig::new);
        Condition condition = this.buildQuery(query);
        condition.orderBy("createTime").desc();
        return this.selectPage(condition, pageQuery);
    }

    /**
     * Runs in one transaction with rollbackFor Exception, so a failed update assertion also rolls
     * back the filter row inserted just before.
     */
    @Transactional(rollbackFor = Exception.class)
    public void configFilterFields(MappingFilterVo data, String userId) {
        Integer configId = data.getConfigId();
        Assert.notNull(configId, "数据配置ID为NULL");

        // A new filter row is created on every call, and its id is then linked to the config.
        Integer filterId = this.filterFieldsService.create(data, userId);

        // The update entity carries only the config id and the new filter id.
        MappingConfig mappingConfig = new MappingConfig();
        mappingConfig.setId(configId);
        mappingConfig.setFilterId(filterId);

        int ret = this.update(mappingConfig);
        Assert.isTrue(ret == 1, "更新数据失败");
    }

    @Transactional(rollbackFor = Exception.class)
    public void copyMappingRules(MappingCopyParam param) {
        Integer sourceId = Objects.requireNonNull(param.getSourceId(), "源配置ID为空");
        Integer targetId = Objects.requireNonNull(param.getTargetId(), "目标配置ID为空");
        List<String> types = param.getTypes();
        if(Objects.equals(sourceId, targetId) || CollectionUtils.isEmpty(types)) return;

        MappingConfig sourceConfig = Objects.requireNonNull(this.get(sourceId), "源配置不存在");
        MappingConfig targetConfig = Objects.requireNonNull(this.get(targetId), "目标配置不存在");

        // Both configs must have the same disease type. A null source disease type is compared
        // like any other value.
        Assert.isTrue(Objects.equals(sourceConfig.getDiseaseType(), targetConfig.getDiseaseType()), "源配置与目标配置的数据源不一致");

        // Release metadata comes from the target's project, because the copied rules must fit the
        // target.
        ProjectRelease targetRelease = this.projectInfoService.currentRelease(targetConfig.getProjectId());
        Table<String, String, Object> releaseTable = targetRelease.asTable();

        // Type names are matched as exact strings, and unknown names are ignored. Field mappings
        // are copied first, then domain mappings, then script processes.
        if(types.contains("fieldMapping")) {
            this.fieldMappingService.copy(sourceConfig, targetConfig, releaseTable);
        }
        if(types.contains("domainMapping")) {
            this.domainMappingService.copy(sourceConfig, targetConfig, releaseTable);
        }
        if(types.contains("scriptProcess")) {
            this.scriptProcessService.copy(sourceConfig, targetConfig);
        }
    }

    /**
     * 基于映射规则构建转换上下文
     *
     * @param projectId 项目ID
     * @param eventId 事件ID
     * @param hospitalId 医院ID
     * @return 转换上下文对象
     */
    public TransformContext buildTransformContext(Integer projectId, Integer eventId,Integer hospitalId) {
        // Throws IllegalArgumentException when no config matches the three ids; this path always
        // builds a non-debug context.
        MappingConfig config = this.getByProjectEventHospital(projectId, eventId,hospitalId);
        Assert.notNull(config, "配置获取失败");
        return buildTransformContext(config, false);
    }

    /**
     * 基于映射规则构建转换上下文
     *
     * @param config 数据映射配置
     * @param isDebug 是否为调试模式
     * @return 转换上下文对象
     */
    public TransformContext buildTransformContext(MappingConfig config, boolean isDebug) {
        // The release table is keyed by domain name as row and field name as column, and the
        // filters below rely on this.
        ProjectRelease release = projectInfoService.currentRelease(config.getProjectId());
        Table<String, String, Object> releaseTable = release.asTable();

        TransformContext context = new TransformContext(isDebug);

        List<ScriptProcessVo> scriptProcesses = scriptProcessService.findMappingProcessInConfig(config);
        List<DomainMappingVo> domainMappings = domainMappingService.findInConfig(config);
        // A domain mapping whose domain is not in the current release is dropped.
        domainMappings = domainMappings.stream().filter(dm -> releaseTable.containsRow(dm.getDomainName())).toList();

        List<FieldMappingVo> fieldMappings = fieldMappingService.findInConfig(config);
        // Only fields present in the release survive; they are grouped by domain so each domain
        // can fetch its field list in one lookup.
        Map<String, List<FieldMappingVo>> dfMappings = fieldMappings.stream()
                .filter(fm -> releaseTable.contains(fm.getDomainName(), fm.getFieldName()))
                .collect(Collectors.groupingBy(FieldMapping::getDomainName));

        // All COMMON_FUNC scripts are gathered here and registered once as a single newline-joined
        // block after the loop.
        List<String> commons = new ArrayList<>();
        for(ScriptProcessVo spv : scriptProcesses) {
            // An unknown script type string makes valueOf throw IllegalArgumentException and
            // aborts the whole build.
            ScriptType st = ScriptType.valueOf(spv.getScriptType());
            switch (st) {
                case COMMON_FUNC -> spv.withScript(commons::add);
                case CONFIG_PARAM -> {
                    // A parameter script counts as hospital-specific only when both event id and
                    // hospital id are positive; otherwise it is registered as global
                    // configuration.
                    if(spv.getEventId() > 0 && spv.getHospitalId() > 0) {
                        spv.withScript(context::config);
                    } else {
                        spv.withScript(context::globalConfig);
                    }
                }
                case PRE_SCRIPT -> spv.withScript(context::pre);
                case POST_SCRIPT -> spv.withScript(context::post);
            }
        }

        if(!commons.isEmpty()) {
            context.common(String.join("\n", commons));
        }
        for(DomainMappingVo dm : domainMappings) {
            String domainName = dm.getDomainName();
            // Table-mapped domains are assembled from their field mappings, while any other
            // mapping type uses the domain's own script.
            if(Objects.equals(DomainMapping.TABLE_MAPPING, dm.getMappingType())) {
                // 跳过字段为空的域
                List<FieldMappingVo> fmvs = dfMappings.getOrDefault(domainName, Collections.emptyList());
                // A table-mapped domain with no surviving fields is not registered at all.
                if(fmvs.isEmpty()) continue;

                String tableName = dm.getTableName();
                DomainTransform dtf;
                // A non-blank main table name yields an array transform; otherwise a simple
                // transform is built.
                if(StringUtils.isNotBlank(tableName)) {
                    dtf = DomainTransform.ofArray(domainName, tableName, 1);
                } else {
                    dtf = DomainTransform.simple(domainName, 1);
                }

                for(FieldMappingVo fmvo : fmvs) {
                    // Column mappings map a field straight to a table column; every other mapping
                    // type is taken as a field script.
                    if(Objects.equals(fmvo.getMappingType(), FieldMapping.COLUMN_MAPPING)) {
                        dtf.field(FieldTransform.oneToOne(fmvo.getFieldName(), fmvo.getTableName(), fmvo.getColumnName()));
                    } else {
                        fmvo.withScript(sb -> dtf.field(FieldTransform.ofScript(fmvo.getFieldName(), sb)));
                    }
                }
                context.domain(dtf);
            } else {
                dm.withScript(sb -> context.domain(DomainTransform.ofScript(domainName, sb, 1)));
            }
        }

        return context;
    }

    /**
     * 生成映射规则 DSL 代码
     *
     * @param configId 配置ID
     * @return DSL 模板代码
     */
    public String mappingRulesDslCode(Integer configId) {
        // Throws NullPointerException when the config id does not exist. The rule loading and
        // release filtering match buildTransformContext.
        MappingConfig config = Objects.requireNonNull(this.get(configId), "项目配置不存在");

        ProjectRelease release = projectInfoService.currentRelease(config.getProjectId());
        Table<String, String, Object> releaseTable = release.asTable();


        List<ScriptProcessVo> scriptProcesses = this.scriptProcessService.findMappingProcessInConfig(config);
        List<DomainMappingVo> domainMappings = domainMappingService.findInConfig(config);
        domainMappings = domainMappings.stream().filter(dm -> releaseTable.containsRow(dm.getDomainName())).toList();

        List<FieldMappingVo> fieldMappings = fieldMappingService.findInConfig(config);
        Map<String, List<FieldMappingVo>> dfMappings = fieldMappings.stream()
                .filter(fm -> releaseTable.contains(fm.getDomainName(), fm.getFieldName()))
                .collect(Collectors.groupingBy(FieldMapping::getDomainName));

        // 拼接脚本代码
        StringBuilder commonSB = new StringBuilder();
        // Holds the config, pre and post script blocks; a blank line is appended before every
        // script process, including common functions that add nothing here.
        StringBuilder spsb = new StringBuilder();

        List<String> commons = new ArrayList<>();

        for(ScriptProcessVo spv : scriptProcesses) {
            spsb.append("\n");
            ScriptType st = ScriptType.valueOf(spv.getScriptType());
            switch (st) {
                case COMMON_FUNC -> spv.withScript(commons::add);
                case CONFIG_PARAM -> {
                    // Hospital-specific parameters go into a config block and the rest into a
                    // globalConfig block, using the same positive-id test as
                    // buildTransformContext.
                    if(spv.getEventId() > 0 && spv.getHospitalId() > 0) {
                        // 医院特定参数配置
                        spv.withScript(s -> spsb.append("// 医院特定参数配置").append("\n")
                                .append("config {").append("\n")
                                .append(s.trim()).append("\n")
                                .append("}").append("\n")
                        );
                    } else {
                        // 全局参数配置
                        spv.withScript(s -> spsb.append("// 全局参数配置").append("\n")
                                .append("globalConfig {").append("\n")
                                .append(s.trim()).append("\n")
                                .append("}").append("\n")
                        );
                    }
                }
                case PRE_SCRIPT -> spv.withScript(s -> spsb.append("// 预处理脚本注册").append("\n")
                        .append("pre { etl ->").append("\n")
                        .append("  new PreScript() {").append("\n")
                        .append(s.trim()).append("\n")
                        .append("  }").append("\n")
                        .append("}").append("\n")
                );
                case POST_SCRIPT -> spv.withScript(s -> spsb.append("// 预处理脚本注册").append("\n")
                        .append("post { etl ->").append("\n")
                        .append("  new PostScript() {").append("\n")
                        .append(s.trim()).append("\n")
                        .append("  }").append("\n")
                        .append("}").append("\n")
                );
            }
        }

        // 将自定义函数包装为类并绑定到变量
        if(!commons.isEmpty()) {
            String commonScripts = String.join("\n", commons);
            // The class name comes from the MD5 hex of the joined functions, so identical function
            // text always gives the same name, namely "CS_" followed by 32 hex characters.
            String cfName = "CS_" + DigestUtils.md5Hex(commonScripts);
            commonSB.append("class ").append(cfName).append(" {").append("\n")
                    .append(commonScripts).append("\n")
                    .append("}").append("\n")
                    .append("// 自定义函数绑定到变量 _cs 中").append("\n")
                    .append("def _cs = new ").append(cfName).append("()").append("\n");
        }


        // 拼接数据域映射规则代码
        StringBuilder sdsb = new StringBuilder();  // Simple Domain Code
        // Domains go to three buffers by kind, so the output groups them by kind and does not keep
        // the order in which domains were loaded.
        StringBuilder adsb = new StringBuilder();  // Array Domain Code
        StringBuilder dssb = new StringBuilder();  // Domain Script Code

        // 处理领域映射（表映射/字段映射）
        for(DomainMappingVo dm : domainMappings) {
            String domainName = dm.getDomainName();
            if(Objects.equals(DomainMapping.TABLE_MAPPING, dm.getMappingType())) {
                // 跳过字段为空的域
                List<FieldMappingVo> fmvs = dfMappings.getOrDefault(domainName, Collections.emptyList());
                if(fmvs.isEmpty()) continue;

                // 根据主表名称映射到不同的域映射策略
                // 1. 如果存在表名，采用表模板构建器
                // 2. 否则，采用字段映射构建器
                String tableName = dm.getTableName();
                // A non-blank main table name selects DomainMappingArray; otherwise
                // DomainMappingSimple is emitted, mirroring ofArray and simple above.
                if(StringUtils.isNotBlank(tableName)) {
                    // 表模板构建：包含表名和字段映射
                    adsb.append("domain('").append(domainName).append("') { etl ->").append("\n")
                            .append("  new DomainMappingArray(")
                            .append("'").append(tableName).append("', ")
                            .append("[").append("\n");
                    // 构建字段数据映射
                    for(FieldMappingVo fmvo : fmvs) {
                        // In the array template a column mapping gives only the column name, since
                        // the table is fixed by the domain; the simple template below also emits
                        // the field's table name.
                        if(Objects.equals(fmvo.getMappingType(), FieldMapping.COLUMN_MAPPING)) {
                            adsb.append("    '").append(fmvo.getFieldName()).append("': ")
                                    .append("new RowMappingSimple('").append(fmvo.getColumnName()).append("'),").append("\n");
                        } else {
                            // Script field mappings become inline RowMapping bodies, with the
                            // stored script trimmed and placed between the braces.
                            fmvo.withScript(s -> adsb.append("    '").append(fmvo.getFieldName()).append("': ")
                                    .append("new RowMapping() {").append("\n")
                                    .append(s.trim()).append("\n")
                                    .append("    },").append("\n")
                            );
                        }
                    }
                    adsb.append("  ])").append("\n")
                            .append("}").append("\n").append("\n");
                } else {
                    // 简单模板构建：仅包含字段映射
                    sdsb.append("domain('").append(domainName).append("') { etl ->").append("\n")
                            .append("  new DomainMappingSimple([").append("\n");
                    for(FieldMappingVo fmvo : fmvs) {
                        if(Objects.equals(fmvo.getMappingType(), FieldMapping.COLUMN_MAPPING)) {
                            sdsb.append("    '").append(fmvo.getFieldName()).append("': ")
                                    .append("new FieldMappingSimple('").append(fmvo.getTableName())
                                    .append("', '").append(fmvo.getColumnName()).append("'),").append("\n");
                        } else {
                            fmvo.withScript(s -> sdsb.append("    '").append(fmvo.getFieldName()).append("': ")
                                    .append("new FieldMapping() {").append("\n")
                                    .append(s.trim()).append("\n")
                                    .append("    },").append("\n")
                            );
                        }
                    }
                    sdsb.append("  ])").append("\n")
                            .append("}").append("\n").append("\n");
                }
            } else {
                // 领域映射类型处理：包含领域脚本
                dm.withScript(s -> dssb.append("domain('").append(domainName).append("') { etl ->").append("\n")
                        .append("  new DomainMapping() {").append("\n")
                        .append("    // 分组域脚本代码").append("\n")
                        .append(s.trim()).append("\n")
                        .append("  }").append("\n")
                        .append("}").append("\n").append("\n")
                );
            }
        }

        // The final text has common classes first, then script processes, then simple, array and
        // script domains.
        return commonSB + "\n\n" + spsb + "\n" + sdsb + "\n" + adsb + "\n" + dssb;
    }
}
