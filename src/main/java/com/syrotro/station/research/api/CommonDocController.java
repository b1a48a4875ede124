/*
 * Answers read-only queries that let the research front end build searches for a project: the
 * caller's data scope and view settings, their hospitals, a signed external viewer URL, the search
 * schema, the merged field catalogue, field options and statistics. Field metadata is combined
 * from two sources, the index definition from IndexDefinitionSupplier and extension rows from
 * FieldExtInfoService. In those rows eventId 0 marks a project-wide entry and any other value
 * marks an event-specific one. Methods annotated @PermissionedQuery take their parameters in the
 * request body, and option and statistic queries are forwarded to DocSearchService.
 */
package com.syrotro.station.research.api;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.digest.DigestUtil;

import com.syrotro.station.main.cache.HospitalLocalCache;
import com.syrotro.station.main.common.SysProjectScopeService;
import com.syrotro.station.main.common.SysProjectUserHospitalService;
import com.syrotro.station.main.common.SysProjectUserService;
import com.syrotro.station.main.common.model.ScopeInfo;
import com.syrotro.station.main.common.model.SysProjectUser;
import com.syrotro.station.main.common.vo.SysProjectUserHospitalVo;
import com.syrotro.station.main.vo.ViewConfig;
import com.syrotro.station.metadata.util.ProjectParamUtil;
import com.syrotro.station.research.aop.PermissionedQuery;
import com.syrotro.station.research.aop.QueryPermissionService;
import com.syrotro.station.research.model.FieldExtInfo;
import com.syrotro.station.research.param.FieldExtParam;
import com.syrotro.station.research.param.FieldStatAgg;
import com.syrotro.station.research.param.IndexStatAgg;
import com.syrotro.station.research.service.DocSearchService;
import com.syrotro.station.research.service.FieldExtInfoService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.param.BasePermissionParam;
import org.easydoc.elasticsearch.param.FieldOptionsParam;
import org.easydoc.elasticsearch.search.DataScope;
import org.easydoc.elasticsearch.search.SearchSchemaSupplier;
import org.easydoc.elasticsearch.search.dsl.SearchKind;
import org.easydoc.elasticsearch.search.dsl.SearchSchema;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.ExtIndex;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.FlatField;
import org.easydoc.index.internal.IndexDefinition;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentProject;
import org.station.core.auth.CurrentUser;
import org.station.core.cache.ParamCache;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.util.Assert;

/**
 * 通用文档查询API
 */
@Slf4j
@RestController
@RequestMapping(value = "/api/research/common", produces = "application/json")
@AllArgsConstructor
public class CommonDocController {

    private final DocSearchService docSearchService;
    private final FieldExtInfoService fieldExtInfoService;
    /**
     * Gives the caller's DataScope in a project. Its type() picks which view-config parameter key
     * is read.
     */
    private final QueryPermissionService permissionService;
    private final SysProjectScopeService projectScopeService;
    private final SysProjectUserService sysProjectUserService;
    private final SysProjectUserHospitalService userHospitalService;

    /**
     * 用户数据权限查询
     * @param projectId 项目ID
     * @return 用户数据权限、范围信息及视图配置
     */
    @GetMapping("/datascope")
    public R<?> getDataScope(@RequestParam Integer projectId) {
        String userId = CurrentUser.getUserIdNonNull();
        DataScope scope = permissionService.dataPermissionsInProject(userId, projectId);
        ScopeInfo info = projectScopeService.findScopeInfoByUser(projectId, userId);
        // The key is built from the scope type: a type T gives "qadata_view_config:T".
        String code = "qadata_view_config:" + scope.type();
        Map<String, Object> viewConfig =
                ProjectParamUtil.paramAsMap(projectId, code)
                        .orElse(Map.of());
        // Map.of rejects null values, so a null scope or info makes this throw
        // NullPointerException. A missing view parameter has already become an empty map, so the
        // "view" entry is always present.
        return R.DATA(Map.of("scope", scope, "info", info, "view", viewConfig));
    }

    /**
     * Reports whether the hospital's city code appears in the "cities" list of the project's
     * "regions_config" parameter.
     */
    @GetMapping("/citycenter")
    public R<?> getDataScope(@RequestParam Integer projectId, @RequestParam(required = false) Integer hospitalId) {
        // If no hospitalId is given, the hospital of the current project context is used.
        hospitalId = hospitalId == null ? CurrentProject.hospitalId() : hospitalId;
        String cityCode = HospitalLocalCache.get(hospitalId).city();
        boolean hasCityCenter = false;
        Map<String, Object> regions = ProjectParamUtil.paramAsMap(projectId, "regions_config").orElse(Map.of());
        if (!CollectionUtils.isEmpty(regions)) {
            // Only a List value is checked. A missing key or any other type leaves the answer
            // false. contains uses equals, so entries must have the same type as city() for a
            // match.
            if (regions.get("cities") instanceof List<?> cities) {
                hasCityCenter = cities.contains(cityCode);
            }
        }
        return R.DATA(hasCityCenter);
    }


    /**
     * 查询用户关联得医院列表
     * @param projectId 项目ID
     */
    @GetMapping("/hospitals")
    public R<?> findUserHospitals(@RequestParam Integer projectId) {
        String userId = CurrentUser.getUserIdNonNull();
        SysProjectUser pu = sysProjectUserService.findByProjectIdAndUserId(projectId, userId);
        // The caller must have a membership row in the project; otherwise the assertion fails with
        // this message.
        Assert.notNull(pu, "无项目权限");
        List<SysProjectUserHospitalVo> hospitals;
        // Scoped members get hospitals derived from their province, city, area and hospital-id
        // codes through the local cache. Other members get their explicit hospital assignments
        // from userHospitalService.
        if (pu.scoped()) {
            // Test hospitals are excluded unless scopeWithTest is exactly TRUE. A null value
            // counts as false.
            boolean ignoreTest = ! Boolean.TRUE.equals(pu.getScopeWithTest());
            hospitals = HospitalLocalCache.hospitals(
                            Set.copyOf(pu.provCodes()),
                            Set.copyOf(pu.cityCodes()),
                            Set.copyOf(pu.areaCodes()),
                            Set.copyOf(pu.hospitalIds()),
                            ignoreTest
                    ).stream()
                    .map(o -> {
                        SysProjectUserHospitalVo ph = new SysProjectUserHospitalVo();
                        ph.setHospitalId(o.id());
                        ph.setHospitalName(o.name());
                        return ph;
                    })
                    .collect(Collectors.toList());
        } else {
            hospitals = userHospitalService.findAllHospitalByUser(projectId, userId);
        }
        if (!hospitals.isEmpty()) {
            Integer mainHospitalId =  pu.getMainHospitalId();
            if (mainHospitalId != null && mainHospitalId > 0) {
                // index counts the hospitals scanned before the match. If no hospital matches, it
                // ends equal to size().
                int index = 0;
                for (SysProjectUserHospitalVo hospital : hospitals) {
                    if (mainHospitalId.equals(hospital.getHospitalId())) {
                        hospital.setMainHospital(true);
                        break;
                    }
                    index += 1;
                }
                // Index 0 means the main hospital is already first, and index equal to size()
                // means it was not found; neither case swaps. Example: [A,B,M] with M as main
                // gives index 2, and the swap yields [M,B,A].
                if (index > 0 && index < hospitals.size()) {
                    // 将主医院移到第一个位置
                    Collections.swap(hospitals, 0, index);
                }
            }
        }
        return R.DATA(hospitals);
    }


    /**
     * 获取子云访问信息
     */
    @PostMapping("/viewurl")
    public R<String> getZiyunViewInfo() {
        // The project comes from the request context, not from a parameter.
        Integer projectId = CurrentProject.projectId();
        String userId = CurrentUser.getUserIdNonNull();
        // A per-user view config takes precedence. Only when it is null is a default looked up by
        // scope type.
        ScopeInfo info = projectScopeService.findScopeInfoByUser(projectId, userId);
        ViewConfig config = info.getViewConfig();
        if (Objects.isNull(config)) {
            // 查默认配置
            DataScope scope = permissionService.dataPermissionsInProject(CurrentUser.getUserIdNonNull(), CurrentProject.projectId());
            // For example, a scope type T reads the parameter "ziyun_view_config:T". An empty or
            // missing value leaves config null.
            String code = "ziyun_view_config:" + scope.type();
            String viewConfig = ParamCache.getValue(code);
            if (StringUtils.isNotEmpty(viewConfig)) {
                config = JsonUtil.parseObject(viewConfig, ViewConfig.class);
            }
        }
        if (Objects.nonNull(config)) {
            // Unix time in whole seconds.
            long timestamp = System.currentTimeMillis() / 1000;
            // The signature is the MD5 hex of "timestamp&user&md5Hex(pass)". For example,
            // timestamp 100 and user u sign md5Hex("100&u&" + md5Hex(pass)).
            String sign = DigestUtil.md5Hex(String.format("%s&%s&%s", timestamp, config.getUser(), DigestUtil.md5Hex(config.getPass())));
            // The JSON carrying username, timestamp and sign is Base64-encoded as UTF-8 text.
            String params = Base64.encode(JsonUtil.toJson(Map.of("username", config.getUser(), "timestamp", timestamp, "sign", sign)), StandardCharsets.UTF_8);
            // The value is URL-encoded because Base64 output can contain '+', '/' and '='. It is
            // appended to baseUrl with no separator added.
            String url = config.getBaseUrl() + URLEncoder.encode(params, StandardCharsets.UTF_8);
            return R.DATA(url);
        }
        // When there is neither a per-user nor a default config, the data is null.
        return R.DATA(null);
    }

    /**
     * 获取查询类型清单
     * @param projectId  项目ID
     */
    @PostMapping("/searchschema")
    public R<?> rootSearchSchema(@RequestParam Integer projectId, @RequestParam(required = false) Integer eventId) {
        SearchSchema schema;
        // eventId is used only when positive. Null, 0 or a negative value falls back to the
        // project-level schema.
        if (eventId != null && eventId > 0) {
            schema = SearchSchemaSupplier.get(projectId, eventId);
        } else {
            schema = SearchSchemaSupplier.get(projectId);
        }
        // The static map of search kinds is returned alongside the schema.
        return R.DATA(Map.of("schema", schema, "kinds", SearchKind.KIND_MAP));
    }


    /**
     * 项目生效数据清单（综合索引定义和字段扩展配置）
     * @param param 查询参数
     * @return 字段定义
     */
    @PermissionedQuery
    @PostMapping("/project/release")
    public R<ExtIndex> findEventRelease(@RequestBody BasePermissionParam param) {
        // System accounts also receive domains and fields flagged as ignored. For all other
        // callers these are skipped below.
        boolean isSysUser = CurrentUser.isSysAccount();
        Integer projectId = Objects.requireNonNull(param.projectId(),"项目ID为空");
        Integer eventId = param.getBase().getEventId();
        // Unlike /searchschema, any non-null eventId here, including 0, selects the event-specific
        // definition.
        IndexDefinition definition = Objects.nonNull(eventId) ? IndexDefinitionSupplier.get(projectId,eventId) : IndexDefinitionSupplier.get(projectId);
        List<FieldExtInfo> extInfos = fieldExtInfoService.findByProjectId(projectId);
        // With an event, that event's rows and the project rows (eventId 0) are kept. Without an
        // event, only project rows are kept.
        if (Objects.nonNull(eventId)) {
            extInfos = extInfos.stream().filter(o -> o.getEventId().equals(eventId) || o.getEventId().equals(0)).toList();
        } else {
            extInfos = extInfos.stream().filter(o -> o.getEventId().equals(0)).toList();
        }
        // Groups rows into domainName → fieldName → rows, so each field's rows are found by two
        // map lookups while the fields are built.
        Map<String,Map<String, List<FieldExtInfo>>> extInfoMap =
                extInfos.stream().collect(Collectors.groupingBy(FieldExtInfo::getDomainName, Collectors.groupingBy(FieldExtInfo::getFieldName, Collectors.toList())));
        ExtIndex extIndex = ExtIndex.of(projectId, eventId, definition.getVersion());
        for (DomainInfo domain : definition.getDomains()) {
            ExtIndex.DomainExt extDomain = ExtIndex.domain(domain, null);
            if (!isSysUser && extDomain.ignored()) {
                continue;
            }
            String dn = domain.getName();
            List<ExtIndex.FieldExt> fields = new ArrayList<>(domain.getFields().size());
            for (FieldInfo field : domain.getFields()) {
                // The field builder is given a callback that runs moreExt, which fills the
                // FieldExt's ext map from the grouped rows.
                ExtIndex.FieldExt ef = ExtIndex.field(dn, field, fe -> moreExt(fe, extInfoMap));
                if (!isSysUser && ef.ignored()) {
                    continue;
                }
                fields.add(ef);
            }
            // A domain whose fields were all skipped is not added to the result.
            if (!fields.isEmpty()) {
                extIndex.addDomainFields(extDomain, fields);
            }
        }
        return R.DATA(extIndex);
    }


    /**
     * Puts each matching row's extProp into the field's ext map in ascending eventId order. A
     * later put replaces an earlier one, so when a project row and an event row share an extProp,
     * the event row's value is kept.
     */
    private void moreExt(ExtIndex.FieldExt fe, Map<String,Map<String, List<FieldExtInfo>>> extInfoMap) {
        List<FieldExtInfo> items = extInfoMap.getOrDefault(fe.getDomainName(), Map.of()).getOrDefault(fe.getName(), List.of());
        if (!items.isEmpty()) {
            if (items.size() > 1) {
                // 确保项目级别的配置优先匹配
                items.sort(Comparator.comparing(FieldExtInfo::getEventId));
            }
            for (FieldExtInfo item : items) {
                // A blank extJson stores Boolean true as a plain flag; otherwise the JSON is
                // parsed into a Map. Example: prop "x" with no JSON gives ext {"x": true}.
                fe.getExt().put(item.getExtProp(), StringUtils.isNotBlank(item.getExtJson()) ? JsonUtil.parseObject(item.getExtJson(), Map.class): true);
            }
        }
    }




    /**
     * 索引文档字段选项值配置
     *
     * @param param 查询参数
     * @return 选项值清单
     */
    @PermissionedQuery
    @PostMapping("/field/options")
    public R<?> findFieldOptionPair(@RequestBody FieldOptionsParam param) {
        Integer projectId = Objects.requireNonNull(param.projectId(),"项目ID为空");
        // The definition is always the project-level one. No event is used to choose it here.
        IndexDefinition definition = IndexDefinitionSupplier.get(projectId);
        return R.DATA(docSearchService.fieldOptions(definition, param));
    }


    /**
     * 根据扩展属性查询字段
     *
     * @param param 查询参数
     * @return 字段清单
     */
    @PermissionedQuery
    @PostMapping("/field/exts")
    public R<?> findFieldExtByProp(@RequestBody FieldExtParam param) {
        Integer projectId = Objects.requireNonNull(param.projectId(),"项目ID为空");
        String extProp = Objects.requireNonNull(param.getExtProp(),"属性值为空");
        IndexDefinition definition = IndexDefinitionSupplier.get(projectId);
        // 项目扩展配置按照project>event升序排序（优先匹配项目配置）
        List<FieldExtInfo> allExtInfos = fieldExtInfoService.findByProjectId(projectId);
        Integer eventId = param.getBase().getEventId();
        if (Objects.nonNull(eventId)) {
            // With an event, rows are sorted by ascending eventId, so project rows (0) come before
            // event rows. Without an event, only project rows are kept, in the service's order.
            allExtInfos = allExtInfos.stream()
                    .filter(o -> o.getEventId().equals(eventId) || o.getEventId().equals(0))
                    .sorted(Comparator.comparing(FieldExtInfo::getEventId))
                    .toList();
        } else {
            allExtInfos = allExtInfos.stream().filter(o -> o.getEventId().equals(0)).toList();
        }
        // Only rows carrying the requested extProp decide which fields are returned and where they
        // are placed.
        List<FieldExtInfo> mainExts = allExtInfos.stream().filter(o -> extProp.equals(o.getExtProp())).toList();
        List<FlatField> fields = new ArrayList<>(mainExts.size());
        for (FieldExtInfo item : mainExts) {
            DomainInfo domain = definition.domainByName(item.getDomainName());
            // One FlatField is added per matching row. A field that has the prop on both a project
            // row and an event row therefore appears once for each, with that row's position.
            for (FieldInfo field : domain.getFields()) {
                if (field.getName().equals(item.getFieldName())) {
                    FlatField flatField = FlatField.of(domain, field).setPosition(item.getPosition());
                    // Copies every extension prop of this field, not only the requested one, into
                    // its ext map.
                    fillExt(flatField, allExtInfos);
                    fields.add(flatField);
                }
            }
        }
        // Sorts by ascending position. A null position makes the comparator throw
        // NullPointerException.
        fields = fields.stream().sorted(Comparator.comparing(FlatField::getPosition)).toList();
        return R.DATA(fields);
    }



    /**
     * Works like moreExt but scans the flat row list. The order of extInfos decides which value
     * survives for a repeated extProp, with the later row winning.
     */
    private void fillExt(FlatField field, List<FieldExtInfo> extInfos) {
        extInfos.stream().filter(o -> field.getDomainName().equals(o.getDomainName()) && field.getFieldName().equals(o.getFieldName())).forEach( o ->
                field.getExt().put(o.getExtProp(), StringUtils.isNotBlank(o.getExtJson()) ? JsonUtil.parseObject(o.getExtJson(), Map.class): true));
    }




    /**
     * 索引文档字段统计查询
     *
     * @param param 查询参数
     * @return 统计结果
     */
    @PermissionedQuery
    @PostMapping("/index/stat")
    public R<?> indexFieldStat(@RequestBody IndexStatAgg param) {
        // The aggregation parameters are forwarded unchanged to the index-level statistics search.
        return R.DATA(docSearchService.indexStatSearch(param));
    }


    /**
     * 项目按医院查询字段统计数据
     *
     * @param param 查询参数
     * @return 统计结果
     */
    @PermissionedQuery
    @PostMapping("/field/stat")
    public R<?> hospitalFieldStat(@RequestBody FieldStatAgg param) {
        // The aggregation parameters are forwarded unchanged to the per-hospital field statistics
        // search.
        return R.DATA(docSearchService.hospitalFieldStatSearch(param));
    }



}
