/*
 * Manages study design configurations that link a target project, a source project and a transform
 * script, and runs that script over documents. executeOne previews a transform on one random root
 * document from the first result page and returns the result without saving it. executeTransform
 * runs asynchronously: it pages through every matching root document by the last document id,
 * transforms each subject pack with the Groovy script, imports the result under the target
 * project's index definition, and reports percent progress in a Redisson bucket.
 * StudyDesignContext compiles the script once per run and must be closed to release its
 * GroovyClassLoader.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.model.ScriptInfo;
import com.syrotro.station.elink.model.StudyDesignConfig;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.easydoc.dsl.TransformScript;
import org.easydoc.dsl.exception.DataTransformException;
import org.easydoc.dsl.utils.GroovyDSLUtil;
import org.easydoc.index.DocIndexOption;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.document.SubjectPack;
import org.easydoc.mysql.IndexDocSearchService;
import org.easydoc.mysql.model.DocIndex;
import org.easydoc.mysql.vo.PageResult;
import org.easydoc.mysql.vo.SearchQuery;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

/**
 * 研究项目数据转换配置
 *
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StudyDesignConfigService extends IntIdService<StudyDesignConfig> {
    /**
     * Used only for the progress bucket that doExecute writes.
     */
    private final RedissonClient redissonClient;
    private final IndexDefinitionFactory definitionFactory;
    private final ScriptInfoService scriptInfoService;
    private final IndexDocSearchService indexDocSearchService;
    private final IndexDocOperations indexDocOperations;
    private final DocIndexService docIndexService;

    /**
     * 创建研究项目数据转换配置
     *
     * @param data   配置项
     * @param userId 创建人
     * @return 记录ID
     */
    public Integer create(@NonNull StudyDesignConfig data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getSourceProjectId(), "数据源项目ID为空");
        Assert.notNull(data.getScriptId(), "数据转换脚本ID为空");

        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 修改研究项目数据转换配置
     *
     * @param data   配置项
     * @param userId 修改人
     */
    public void modify(@NonNull StudyDesignConfig data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getSourceProjectId(), "数据源项目ID为空");
        Assert.notNull(data.getScriptId(), "数据转换脚本ID为空");

        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * <p>
     * 测试转换数据，执行转换配置，并且返回转换的结果
     *
     * @param config 配置
     */
    public Map<String, Object> executeOne(@NonNull StudyDesignConfig config) {
        final Integer projectId = config.getProjectId();
        final Integer sourceProjectId = config.getSourceProjectId();
        final Integer scriptId = config.getScriptId();
        // The script is fetched up front, but a missing script only fails later at requireNonNull,
        // and only when the search finds documents.
        ScriptInfo scriptInfo = scriptInfoService.get(scriptId);

        // 定义检索条件
        DocIndex query = new DocIndex();
        query.setProjectId(projectId);
        // The search is limited to domain type 1 and the config's projectId, and it runs under the
        // source project's index definition.
        query.setDomainType((short) 1);
        SearchQuery<DocIndex> searchQuery = new SearchQuery<>(query);

        IndexDefinition sourceDefinition = definitionFactory.getByProject(sourceProjectId);
        // 查询数据
        PageResult<JoinDoc> sr = indexDocSearchService.searchDocInPage(sourceDefinition, searchQuery);
        long total = sr.getTotal();
        // When there are no hits, no script is compiled and the method returns null.
        if (total > 0) {
            // 构建转换上下文
            StudyDesignContext context = StudyDesignContext.of(Objects.requireNonNull(scriptInfo).getContent());
            try {
                List<JoinDoc> rootDocs = sr.getItems();
                // The index is drawn from zero up to the page size, so only documents on the first
                // result page can be sampled.
                int index = new Random().nextInt(0, rootDocs.size());
                JoinDoc rootDoc = rootDocs.get(index);
                // 取随机的一个数据进行转换
                SubjectPack pack = indexDocOperations.findSubjectPack(sourceDefinition, rootDoc.getHospitalId(), rootDoc.getRootId(), null);
                // The subject pack's map is the script input, and the transformed map is returned
                // to the caller as is.
                return context.doTransform(pack.toMap());
            } finally {
                // 关闭GroovyClassLoader
                context.close();
            }
        }
        return null;
    }

    /**
     * <p>
     * 执行转换配置，将数据从源项目，转换到目标项目中
     *
     * @param config 配置
     */
    @Async
    public void executeTransform(@NonNull StudyDesignConfig config) {
        log.info("execute task {}", config);
        try {
            // Exceptions are caught and logged here because the async caller never receives them.
            doExecute(config);
        } catch (Exception e) {
            log.error("研究项目数据转换[P: {}, SP: {}]执行异常", config.getProjectId(), config.getSourceProjectId(), e);
        }
    }

    private void doExecute(@NonNull StudyDesignConfig config) {
        final Integer projectId = config.getProjectId();
        final Integer sourceProjectId = config.getSourceProjectId();
        final Integer scriptId = config.getScriptId();

        ScriptInfo scriptInfo = scriptInfoService.get(scriptId);
        // 缓存任务进度
        String studyTransProcessKey = "STUDY:TRANS:" + projectId + ":" + sourceProjectId;
        RBucket<Integer> progressBucket = redissonClient.getBucket(studyTransProcessKey);
        // 初始时间设置短期限，防止异常关闭时，一直得不到删除
        progressBucket.set(0, Duration.ofSeconds(30));

        IndexDefinition sourceDefinition = definitionFactory.getByProject(sourceProjectId);
        // 定义检索条件
        DocIndex query = new DocIndex();
        query.setProjectId(projectId);
        query.setDomainType((short) 1);
        SearchQuery<DocIndex> searchQuery = new SearchQuery<>(query);
        // Ascending id order combined with setLastDocId gives keyset paging; the first search has
        // no last id, so it starts at the beginning.
        searchQuery.setOrder("asc");
        searchQuery.setOrderBy("id");

        // 查询数据
        PageResult<JoinDoc> sr = indexDocSearchService.searchDocInPage(sourceDefinition, searchQuery);
        long total = sr.getTotal();
        log.debug("需要转换的患者总数: {}", total);
        if (total == 0) {
            // 没有数据也标记为进度完成
            progressBucket.set(100, Duration.ofSeconds(30));
            return;
        }

        // 目标定义，写入的数据库IndexDefinition
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        // 构建转换上下文
        StudyDesignContext context = StudyDesignContext.of(Objects.requireNonNull(scriptInfo).getContent());

        try {
            int done = 0;
            while (done < total) {
                // 写入数据并继续
                List<JoinDoc> rootDocs = sr.getItems();
                int count = rootDocs.size();
                // An empty page ends the loop even if done is still below total, so the loop
                // cannot spin when fewer documents come back than were counted.
                if (count == 0) {
                    break;
                }
                done += count;
                // 记录本页最后一条的ID，作为下一页的起点
                String uid = rootDocs.get(count - 1).getUid();
                searchQuery.setLastDocId(uid);
                // 执行脚本批量转换，构建新的批次数据
                for (JoinDoc rootDoc : rootDocs) {
                    // 获取源数据
                    SubjectPack pack = indexDocOperations.findSubjectPack(sourceDefinition, rootDoc.getHospitalId(), rootDoc.getRootId(), null);
                    // 转换数据
                    Map<String, Object> result = context.doTransform(pack.toMap());
                    // 保存到目标数据库
                    docIndexService.impSubject(definition, result, new DocIndexOption().hospitalId(rootDoc.getHospitalId()));
                }
                // Progress is written when done crosses a multiple of 500; for example, with a
                // page of 40 that takes done from 480 to 520, 520/500 = 1 while 480/500 = 0, so
                // the bucket is updated.
                if (done / 500 != (done - count) / 500) {
                    // 每500条更新进度，并且延长缓存时间，如果600s内没收到进度更新，则将任务标记为结束
                    int progress = (int) (done * 100 / total);
                    // While running, the entry lives for 600 seconds, so a task that stops
                    // reporting for that long drops its progress; at 100 it keeps the short
                    // 30-second lifetime.
                    progressBucket.set(progress, Duration.ofSeconds(progress == 100 ? 30 : 600));
                }
                sr = indexDocSearchService.searchDocInPage(sourceDefinition, searchQuery);
            }
            // Reached after the loop ends, including after an early break on an empty page, so the
            // task is always reported as finished.
            progressBucket.set(100, Duration.ofSeconds(30));
        } finally {
            // 关闭GroovyClassLoader
            context.close();
        }
    }


    /**
     * Groovy脚本上下文
     */
    public static class StudyDesignContext {
        /**
         * Name of the script function that doTransform calls.
         */
        public static final String TRANSFORM_FUNC = "transform";
        private final GroovyClassLoader classLoader;
        private final Script script;

        private StudyDesignContext(String scriptBody) {
            // The loader comes from GroovyDSLUtil configured with TransformScript; close must
            // release it after the run.
            this.classLoader = GroovyDSLUtil.createInSecure(TransformScript.class);
            Class<?> cls = classLoader.parseClass(scriptBody);
            // A single script instance with an empty Binding is shared by every doTransform call
            // on this context.
            this.script = InvokerHelper.createScript(cls, new Binding());
        }

        public static StudyDesignContext of(String scriptBody) {
            // Blank or null script text fails here before any class loader is created.
            Assert.isTrue(StringUtils.isNotBlank(scriptBody), "转换脚本内容为空");
            return new StudyDesignContext(scriptBody);
        }

        public void close() {
            try {
                // An IOException on close is logged and rethrown as DataTransformException with
                // code 500.
                this.classLoader.close();
            } catch (IOException e) {
                log.error("上下文关闭IO异常", e);
                throw new DataTransformException(500, "Groovy类加载器上下文关闭IO异常:" + e.getMessage());
            }
        }

        /**
         * Script errors are collected through the errs::add callback; a non-map return value
         * leaves the result empty, and any collected error throws even when a map was returned.
         */
        public Map<String, Object> doTransform(Map<String, Object> source) {
            Map<String, Object> result = new HashMap<>(16);
            List<String> errs = new ArrayList<>();
            Object obj = GroovyDSLUtil.callScript(script, TRANSFORM_FUNC, errs::add, source);
            if (obj instanceof Map<?, ?>) {
                //noinspection unchecked
                result.putAll((Map<String, Object>) obj);
            }

            if (!errs.isEmpty()) {
                throw new DataTransformException(500, "调用【" + TRANSFORM_FUNC + "】方法异常");
            }
            return result;
        }
    }
}
