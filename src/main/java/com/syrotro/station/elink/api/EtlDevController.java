/*
 * Development endpoints under /api/elink/dev that run the ETL pipeline one step at a time: load
 * raw records from a source database, run a mapping config's transform over them, and push the
 * mapped document into the index. Most endpoints start by looking up a MappingConfig by id. Its
 * disease type picks how the record is loaded, it builds the TransformContext used for mapping,
 * and its project and event ids select the IndexDefinition. The push endpoints also work out a
 * hospital id and a merge type into a DocIndexOption before calling the index import. The other
 * endpoints return raw records, partition query rows, stored patient documents or a sample
 * document built from an index definition.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.model.MappingFilter;
import com.syrotro.station.elink.model.TransformTask;
import com.syrotro.station.elink.service.MappingConfigService;
import com.syrotro.station.elink.service.MappingFilterService;
import com.syrotro.station.elink.service.ProjectManageService;
import com.syrotro.station.elink.service.TransformTaskService;
import com.syrotro.station.elink.task.SqlHelperHolder;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.dsl.DefaultDataTransform;
import org.easydoc.dsl.TransformContext;
import org.easydoc.dsl.TransformResult;
import org.easydoc.index.DocIndexOption;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.SubjectPack;
import org.easydoc.index.util.DataTypeUtil;
import org.easydoc.index.vo.IndexDocResult;
import org.easyloader.mysql.dds.DbConnInfo;
import org.easyloader.mysql.dds.DbConnInfoFactory;
import org.easyloader.mysql.dds.DbIdentifier;
import org.easyloader.mysql.load.DataLoader;
import org.easyloader.mysql.load.LoadConfig;
import org.easyloader.mysql.load.LoadConfigFactory;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.sms.SmsUtil;
import org.station.core.tool.api.R;

/**
 * <p>
 * 开发时使用
 * </p>
 */
@Slf4j
@RestController
@RequestMapping("/api/elink/dev")
@RequiredArgsConstructor
public class EtlDevController {
    /**
     * Every collaborator is final and injected through the constructor Lombok generates for final
     * fields, so none is reassigned after construction.
     */
    private final DbConnInfoFactory dbConnInfoFactory;
    private final MappingConfigService mappingConfigService;
    private final IndexDefinitionFactory definitionFactory;
    private final DocIndexService docIndexService;
    private final ProjectManageService projectManageService;
    private final IndexDocOperations indexDocOperations;
    private final MappingFilterService mappingFilterService;
    private final LoadConfigFactory loadConfigFactory;
    private final DataLoader dataLoader;
    private final TransformTaskService transformTaskService;

    @PostMapping("/sms")
    public R<?> sendSmsTest(@RequestParam String mobile, @RequestParam String content) {
        // Passes the mobile number and content straight to SmsUtil.send and wraps whatever it
        // returns.
        return R.DATA(SmsUtil.send(mobile, content));
    }

    /**
     * 根据类型和数据库名读取数据
     */
    @GetMapping("/data/{dbName}/{sourceType}/{mainId}")
    public R<?> fetchHisDataByType(@PathVariable("sourceType") String sourceType,
                                   @PathVariable("dbName") String dbName,
                                   @PathVariable("mainId") String mainId) {
        // Loads one record by its main id, choosing the loader by source type and the database by
        // name; it returns the raw loaded data without any mapping.
        return new R<>(dataLoader.loadByMainId(sourceType, dbName, mainId));
    }

    /**
     * 根据映射配置和数据库名读取一批分区数据
     */
    @GetMapping("/data/historys")
    public R<?> fetchHisDataByType(@RequestParam Integer configId,
                                   @RequestParam String emrDbName) {
        MappingConfig config = mappingConfigService.get(configId);
        Assert.notNull(config, "配置获取失败");
        Integer filterId = config.getFilterId();
        // A null or non-positive filter id skips the lookup and uses a fresh MappingFilter, so the
        // base SQL below then comes from that empty filter.
        MappingFilter mFilter = filterId != null && filterId > 0
                ? mappingFilterService.get(filterId) : new MappingFilter();
        String diseaseType = config.getDiseaseType();
        DbConnInfo connInfo = dbConnInfoFactory.getDbConnInfo(emrDbName);
        Assert.notNull(connInfo, "数据库连接信息获取失败");
        // The connection info is registered with DbIdentifier before the load config and SQL are
        // built; the assert above makes sure a non-null value reaches it.
        DbIdentifier.setIdentifierInfo(connInfo);
        // 任务配置
        LoadConfig loadConfig = loadConfigFactory.instantByType(diseaseType);
        // 基准SQL
        String basicSql = mFilter.basicSql();
        // 构建HELPER
        SqlHelperHolder holder = SqlHelperHolder.of(loadConfig, basicSql, emrDbName, TransformTask.DEFAULT_START_VALUE, 20);
        holder.amountRemained(20);
        // 分区SQL
        String partitionSql = holder.create().partitionSql();
        // The generated partition SQL runs as is, and each result row comes back as a
        // column-to-value map.
        List<Map<String, Object>> partHistorys = dataLoader.selectBySql(partitionSql);
        return new R<>(partHistorys);
    }

    /**
     * 读取病历数据并表映射
     * <p>
     * /api/elink/dev/data/mapping?configId=&emrDb=&emrId=
     */
    @PostMapping("/data/mapping")
    public R<?> historyDataMapping(Integer configId, String emrDb, String emrId) {
        // 测量表映射的耗时
        long start = System.currentTimeMillis();
        MappingConfig config = mappingConfigService.get(configId);
        Assert.notNull(config, "配置获取失败");
        // 工单配置
        TransformContext context = mappingConfigService.buildTransformContext(config, true);
        // 获取原始数据
        Map<String, Object> historyData = dataLoader.loadByMainId(config.getDiseaseType(), emrDb, emrId);
        // 数据处理器
        TransformResult data = transform(context, historyData);
        log.debug("执行单条映射：EMR_ID = {}, cost: {} ms", emrId,
                System.currentTimeMillis() - start);
        // Sized for the two entries it holds: the mapped data and the flushed debug lines.
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", data.data());
        result.put("debugs", context.flushPrintlns());
        return new R<>(result);
    }

    /**
     * 读取病历数据，映射后推送到索引
     * <p>
     * /api/elink/dev/data/push?configId=&emrDb=&emrId=
     */
    @PostMapping("/data/push")
    public R<?> historyDataPush(Integer configId, String emrDb, String emrId) {
        // 测量推送的耗时
        long start = System.currentTimeMillis();
        MappingConfig config = mappingConfigService.get(configId);
        Assert.notNull(config, "配置获取失败");
        // 工单配置
        MappingFilter mappingFilter = transformTaskService.findFilter(config.getFilterId());
        Integer redirectHospital = mappingFilter.getRedirectHospital();
        // 索引配置
        IndexDefinition definition = definitionFactory.getByProjectAndEvent(config.getProjectId(), config.getEventId());
        TransformContext context = mappingConfigService.buildTransformContext(config, false);
        LoadConfig loadConfig = loadConfigFactory.instantByType(config.getDiseaseType());
        DbConnInfo connInfo = dbConnInfoFactory.getDbConnInfo(emrDb);
        // Unlike the mapping endpoint, this loads through an explicit load config and connection
        // info instead of the disease type and database name.
        Map<String, Object> historyData = dataLoader.loadByMainId(loadConfig, connInfo, emrId);
        // 索引选项
        DocIndexOption option = new DocIndexOption()
                .mergeType(mappingFilter.getMergeType())
                .hospitalId(config.getHospitalId());

        // Precedence for the hospital id: a positive redirect wins, for example 5 gives 5.
        // Otherwise a non-null _HOSPITAL_ID_ in the loaded data is used, for example 12 gives 12.
        // Failing both, the config's hospital id stays. The cast throws ClassCastException if that
        // data value is not an Integer.
        if (redirectHospital != null && redirectHospital > 0) {
            option.hospitalId(redirectHospital);
        } else {
            // 使用数据中预设的机构ID
            Object hospid = historyData.get("_HOSPITAL_ID_");
            if (hospid != null) {
                option.hospitalId((Integer) hospid);
            }
        }
        // 数据处理器
        TransformResult data = transform(context, historyData);
        // Records where the document came from, using the database name and the config's disease
        // type.
        data.info("sourceDb", emrDb);
        data.info("sourceType", config.getDiseaseType());
        Map<String, Object> source = data.data();
        // The __merge key is removed only after the transform, so the mapping still sees it. An
        // Integer value replaces the filter's merge type, and any other value is dropped without
        // effect.
        if (historyData.remove("__merge") instanceof Integer merge) {
            option.setMergeType(merge);
        }
        // Imports the mapped source under the selected definition, with the hospital id and merge
        // type worked out above.
        IndexDocResult result = docIndexService.imp(definition, source, option);
        log.debug("执行单条推送：EMR_ID = {}, cost: {} ms", emrId,
                System.currentTimeMillis() - start);
        return new R<>(result);
    }

    /**
     * 对请求体中的病历数据做表映射
     * <p>
     * /api/elink/dev/data/mapping_data
     */
    @PostMapping("/data/mapping_data")
    public R<?> historyDataMappingJson(@RequestParam Integer configId, @RequestBody Map<String, Object> historyData) {
        // 测量表映射的耗时
        long start = System.currentTimeMillis();
        MappingConfig config = mappingConfigService.get(configId);
        Assert.notNull(config, "配置获取失败");
        // 工单配置
        TransformContext context = mappingConfigService.buildTransformContext(config, true);
        // 数据处理器
        TransformResult data = transform(context, historyData);
        log.debug("执行单条映射：JSON-DATA, cost: {} ms", System.currentTimeMillis() - start);
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", data.data());
        result.put("debugs", context.flushPrintlns());
        return new R<>(result);
    }

    /**
     * 对请求体中的病历数据做映射后推送到索引
     * <p>
     * /api/elink/dev/data/push_data
     */
    @PostMapping("/data/push_data")
    public R<?> historyDataPushJson(@RequestParam Integer configId, @RequestBody Map<String, Object> historyData) {
        // 测量推送的耗时
        long start = System.currentTimeMillis();
        MappingConfig config = mappingConfigService.get(configId);
        Assert.notNull(config, "配置获取失败");
        // 工单配置
        MappingFilter mappingFilter = transformTaskService.findFilter(config.getFilterId());
        Integer redirectHospital = mappingFilter.getRedirectHospital();
        // 索引配置
        IndexDefinition definition = definitionFactory.getByProjectAndEvent(
                config.getProjectId(), config.getEventId());
        // Works like the database push, but the record is the request body, so no load config or
        // connection info is needed.
        TransformContext context = mappingConfigService.buildTransformContext(config, false);

        // 索引选项
        DocIndexOption option = new DocIndexOption()
                .mergeType(mappingFilter.getMergeType())
                .hospitalId(config.getHospitalId());

        if (redirectHospital != null && redirectHospital > 0) {
            option.hospitalId(redirectHospital);
        } else {
            // 使用数据中预设的机构ID
            Object hospid = historyData.get("_HOSPITAL_ID_");
            if (hospid != null) {
                option.hospitalId((Integer) hospid);
            }
        }
        // 数据处理器
        TransformResult data = transform(context, historyData);
        // No source database exists here, so the fixed label JSON-DATA stands in for the database
        // name.
        data.info("sourceDb", "JSON-DATA");
        data.info("sourceType", config.getDiseaseType());
        Map<String, Object> source = data.data();
        // The request body map itself is changed: the __merge key is removed after mapping and,
        // when it is an Integer, overrides the merge type.
        if (historyData.remove("__merge") instanceof Integer merge) {
            option.setMergeType(merge);
        }
        IndexDocResult result = docIndexService.imp(definition, source, option);
        log.debug("执行单条推送：cost: {} ms", System.currentTimeMillis() - start);
        return new R<>(result);
    }

    /**
     * 测试获取病历数据（非json数据）
     */
    @RequestMapping(value = "/data/pack", method = {RequestMethod.GET, RequestMethod.POST})
    public R<?> historyDataPack(Integer configId, String emrDb, String emrId) {
        MappingConfig config = mappingConfigService.get(configId);
        Assert.notNull(config, "配置获取失败");
        // Returns the raw loaded record with no transform, which shows the input that the mapping
        // endpoints would see.
        Map<String, ?> historyData = dataLoader.loadByMainId(config.getDiseaseType(), emrDb, emrId);
        return new R<>(historyData);
    }

    /**
     * 查询患者相关的索引文档数据
     */
    @GetMapping("/data/patdocs")
    public R<?> patientDataPack(@RequestParam Integer projectId,
                                @RequestParam Integer hospitalId,
                                @RequestParam String rootId,
                                @RequestParam(required = false) List<String> colls) {
        long start = System.currentTimeMillis();
        // Only the project is needed here, unlike the push endpoints, which also select by event.
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        SubjectPack subjectPack = indexDocOperations.findSubjectPack(
                definition, hospitalId, rootId, colls == null ? null : new HashSet<>(colls));
        // When no subject pack is found, the response is an empty map rather than null.
        Map<String, Object> docs = Objects.isNull(subjectPack)
                ? Collections.emptyMap() : subjectPack.toMap();
        log.debug("执行患者相关的病史文档数据查询：projectId = {}, rootId = {}, cost: {} ms",
                projectId, rootId, System.currentTimeMillis() - start);
        return new R<>(docs);
    }

    /**
     * 按索引定义生成各字段为默认值的样例文档
     */
    @GetMapping("/data/random")
    public R<?> randomData(@RequestParam Integer projectId,
                           @RequestParam Integer eventId) {
        IndexDefinition definition = definitionFactory.getByProjectAndEvent(projectId, eventId);
        // Linked maps keep domains and fields in the order the definition yields them, so the
        // sample document mirrors the definition's layout.
        Map<String, Map<String, Object>> doc = new LinkedHashMap<>(32);
        definition.eachDomain(d -> {
            Map<String, Object> edoc = new LinkedHashMap<>(32);
            for (FieldInfo field : d.getFields()) {
                // Each field gets a placeholder value based only on its data type; see
                // defaultValueByDatType for the mapping.
                edoc.put(field.getName(), defaultValueByDatType(field.getDataType()));
            }
            doc.put(d.getName(), edoc);
        });
        return R.DATA(doc);
    }

    /**
     * Maps one record with a data transform of its own, closed again whether or not the mapping
     * succeeds.
     */
    private static TransformResult transform(TransformContext context, Map<String, Object> historyData) {
        // Each call builds a new transform over the shared context, and the finally block closes
        // it even when transform throws.
        DefaultDataTransform dataTransform = new DefaultDataTransform(context);
        try {
            return dataTransform.transform(historyData);
        } finally {
            dataTransform.close();
        }
    }

    private Object defaultValueByDatType(FieldDataType dataType) {
        // A null type gives null. A switch expression over an enum with no default must cover
        // every constant, so these four cases span all FieldDataType values. For example,
        // NUMBER_INT gives 0, KEYWORD gives an empty string, KEYWORD_ARRAY gives an immutable
        // empty list, and DATE_TIME gives the current time formatted with DataTypeUtil's default
        // formatter.
        return dataType == null ? null : switch (dataType) {
            case DATE, DATE_TIME -> DataTypeUtil.DEFAULT_FORMATTER.format(LocalDateTime.now());
            case TEXT, KEYWORD, TEXT_BOOLEAN -> "";
            case NUMBER, NUMBER_INT -> 0;
            case TEXT_ARRAY, KEYWORD_ARRAY -> List.of();
        };
    }

}
