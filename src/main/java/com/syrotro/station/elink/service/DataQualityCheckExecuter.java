/*
 * Runs one data-quality task in the background. It loads the configured table and field rules into
 * a DQContext, then pages through the task's indexed records in id order. Each record is rebuilt
 * with its root document and its per-table extension rows and passed to the context's rules. Task
 * state moves through start, progress updates and finish, or to failed with a truncated message if
 * anything throws. Results collected in the context are stored once, after the last page, each
 * marked fresh and tied to the task id.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.model.DataQualityCheckField;
import com.syrotro.station.elink.model.DataQualityCheckResult;
import com.syrotro.station.elink.model.DataQualityCheckTable;
import com.syrotro.station.elink.model.DataQualityCheckTask;
import com.syrotro.station.elink.model.DisposeStatus;
import com.syrotro.station.elink.qa.DQCheckResult;
import com.syrotro.station.elink.qa.DQCheckRule;
import com.syrotro.station.elink.qa.DQContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.IndexDefinitionFactory;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.mysql.IndexDocSearchService;
import org.easydoc.mysql.model.DocIndex;
import org.easydoc.mysql.vo.DateRange;
import org.easydoc.mysql.vo.PageResult;
import org.easydoc.mysql.vo.SearchQuery;
import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
@AllArgsConstructor
public class DataQualityCheckExecuter {

    private final IndexDefinitionFactory definitionFactory;
    private final IndexDocOperations indexDocOperations;
    private final IndexDocSearchService indexDocSearchService;
    private final DataQualityCheckTableService dataQualityCheckTableService;
    private final DataQualityCheckFieldService dataQualityCheckFieldService;
    private final DataQualityCheckTaskService dataQualityCheckTaskService;
    private final DataQualityCheckResultService dataQualityCheckResultService;

    @Async
    public void executeTask(@NonNull DataQualityCheckTask task) {
        Integer taskId = task.getId();
        log.info("execute task {}", task);
        try {
            dataQualityCheckTaskService.startTask(taskId);
            doExecute(task);
            dataQualityCheckTaskService.finishedTask(taskId);
        } catch (Exception e) {
            log.error(String.format("质检任务[P: %d, H: %s, E: %s]执行异常", task.getProjectId(),
                    task.getHospitalId(), task.getEventId()), e);
            // Messages longer than 500 characters are cut, and a null message stays null.
            dataQualityCheckTaskService.taskFailed(taskId, StringUtils.substring(e.getMessage(), 0, 500));
        }
    }

    private void doExecute(@NonNull DataQualityCheckTask task) {
        Integer taskId = task.getId();
        Integer projectId = task.getProjectId();
        Integer eventId = task.getEventId();
        Integer hospitalId = task.getHospitalId();
        IndexDefinition definition = definitionFactory.getByProjectAndEvent(projectId, eventId);
        // The context is built before any search, so a task with no configured rules fails through
        // Assert before any records are read.
        DQContext context = prepareDQContext(projectId, eventId);
        DocIndex query = new DocIndex();
        query.setProjectId(projectId);
        query.setEventId(eventId);
        query.setHospitalId(hospitalId);
        query.setDomainType((short) 4);
        SearchQuery<DocIndex> searchQuery = new SearchQuery<>(query);
        // The time filter applies only when both bounds are set; a single bound is ignored.
        if (Objects.nonNull(task.getBeginInDatetime()) && Objects.nonNull(task.getEndInDatetime())) {
            searchQuery.setDocTime(new DateRange(task.getBeginInDatetime().getTime(),
                    task.getEndInDatetime().getTime()));
        }
        // Ascending id order supports the lastDocId paging below: each next page starts after the
        // uid of the previous page's last item.
        searchQuery.setOrder("asc");
        searchQuery.setOrderBy("id");
        PageResult<JoinDoc> sr = indexDocSearchService.searchDocInPage(definition, searchQuery);
        // Total comes from the first search and is not refreshed, so it serves as both the loop's
        // stop point and the progress denominator.
        long total = sr.getTotal();
        log.debug("需要质检的病历总数: {}", total);
        // With no records, progress is never initialised and no results are saved.
        if (total == 0) {
            return;
        }
        //初始化进度信息.
        dataQualityCheckTaskService.processTask(taskId, 0, (int) total);
        // 开始质检
        int skiped = 0;

        while (skiped < total) {
            List<JoinDoc> mcds = sr.getItems();
            int count = mcds.size();
            skiped += count;
            // An empty page ends the loop even when skiped is still below total.
            if (count == 0) {
                break;
            }
            String uid = mcds.get(count - 1).getUid();
            // The cursor is advanced before the checks run, so the next search resumes after this
            // page.
            searchQuery.setLastDocId(uid);
            checkMhDocs(definition, hospitalId, mcds, context);
            // Progress is reported only when the running count is an exact multiple of 500; for
            // example, total 1200 and skiped 500 give a rate of 41.67, stored as 41.
            if (skiped % 500 == 0) {
                double rate = skiped * 100.0 / total;
                dataQualityCheckTaskService.processTask(taskId, (int) rate, (int) total);
            }
            //获取下一页数据.
            sr = indexDocSearchService.searchDocInPage(definition, searchQuery);
        }
        // Results are saved only after every page succeeds; an exception mid-run discards all
        // results collected so far.
        saveCheckResults(context, taskId);
    }

    private void saveCheckResults(DQContext context, Integer taskId) {
        List<DQCheckResult> results = context.checkResults();
        List<DataQualityCheckResult> dqcResults = results.stream().map(i -> {
            DataQualityCheckResult result = new DataQualityCheckResult();
            // BeanUtils copies the properties whose names and types match between DQCheckResult
            // and the entity.
            BeanUtils.copyProperties(i, result);
            result.setTaskId(taskId);
            result.setDisposeStatus(DisposeStatus.fresh.name());
            return result;
        }).collect(Collectors.toList());
        if (!dqcResults.isEmpty()) {
            int ret = dataQualityCheckResultService.insertList(dqcResults);
            log.debug("保存质检结果，{} 条", ret);
        }
    }

    /**
     * Related documents for a whole page are loaded in batch rather than per record: distinct root
     * ids fetch root documents, and base ids together with the context's table names fetch
     * extension rows, keyed by base id and then by table name.
     */
    private void checkMhDocs(IndexDefinition definition, Integer hospitalId, List<JoinDoc> mcds, DQContext context) {
        List<String> tableNames = context.tableNames();
        List<String> pids = mcds.stream().map(JoinDoc::getRootId).distinct().collect(Collectors.toList());
        List<String> hids = mcds.stream().map(JoinDoc::getBaseId).collect(Collectors.toList());
        List<JoinDoc> pcds = indexDocOperations.findRootDocByRootIds(definition, hospitalId, pids);
        Map<String, Map<String, List<JoinDoc>>> hdExts =
                indexDocOperations.findBaseExtByBaseIdsInDomains(definition, hospitalId, hids, tableNames);
        // Collectors.toMap throws IllegalStateException if two root documents share a root id.
        Map<String, JoinDoc> pcdMap = pcds.stream().collect(Collectors.toMap(JoinDoc::getRootId, Function.identity()));
        for (JoinDoc mcd : mcds) {
            // root and exts are null when nothing was found for this record, and EventDoc receives
            // them as they are.
            JoinDoc root = pcdMap.get(mcd.getRootId());
            Map<String, List<JoinDoc>> exts = hdExts.get(mcd.getBaseId());
            EventDoc smd = new EventDoc(definition, root, mcd, exts);
            context.check(smd);
        }
    }

    private DQContext prepareDQContext(Integer projectId, Integer eventId) {
        List<DataQualityCheckTable> tables = dataQualityCheckTableService.findByProjectEvent(projectId, eventId);
        List<DataQualityCheckField> fields = dataQualityCheckFieldService.findByProjectEvent(projectId, eventId);
        List<DQCheckRule> checkRules = new ArrayList<>();
        // Each table and field configuration hands its rules to checkRules::add.
        tables.forEach(table -> table.rules(checkRules::add));
        fields.forEach(field -> field.rules(checkRules::add));
        Assert.notEmpty(checkRules, "未配置任何质检规则，请先配置质检规则！");
        // Rules are grouped by table name; for example, rules for tables A, A and B give a map
        // with two keys.
        Map<String, List<DQCheckRule>> crMap = checkRules.stream().collect(Collectors.groupingBy(DQCheckRule::tableName));
        return new DQContext(crMap);
    }
}
