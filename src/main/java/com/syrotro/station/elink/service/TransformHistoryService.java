/*
 * Reads and replaces transform history rows through the inherited mapper. Task-based queries build
 * an example entity from the task's project id, event id, hospital id and emrDbName. createByEvent
 * stamps the project, event, creator and time on each row, deletes existing rows that match the
 * first row's keys, then inserts the list in batches of 500 within one transaction, so the delete
 * is rolled back if any insert fails.
 */
package com.syrotro.station.elink.service;

import com.google.common.collect.Lists;
import com.syrotro.station.elink.model.TransformHistory;
import com.syrotro.station.elink.model.TransformTask;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.ibatis.session.RowBounds;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.station.core.mysql.service.SimpleService;

/**
 * 患者病史记录
 *
 */
@Slf4j
@Service
public class TransformHistoryService extends SimpleService<TransformHistory, Integer> {

    /**
     * 根据任务查询病史记录数量
     *
     * @param task 转换任务
     * @return 记录数
     */
    public int countByTask(@NonNull TransformTask task) {
        // Counts the rows that match the example entity built from the task.
        return mapper.selectCount(queryByTask(task));
    }

    /**
     * 根据任务分页查询病史记录
     *
     * @param task     转换任务
     * @param page     页码
     * @param pageSize 每页大小
     * @return 记录列表
     */
    public List<TransformHistory> findByTaskInPage(TransformTask task, int page, int pageSize) {
        TransformHistory query = queryByTask(task);
        // The page number starts at 1: page 3 with pageSize 20 skips 40 rows and returns up to 20.
        return mapper.selectByRowBounds(query, new RowBounds((page - 1) * pageSize, pageSize));
    }

    private TransformHistory queryByTask(TransformTask task) {
        return TransformHistory.of(task.getProjectId(), task.getEventId(), task.getHospitalId(), task.getEmrDbName());
    }

    /**
     * 查询列表
     *
     * @param query 查询
     * @return 病史记录
     */
    public List<TransformHistory> findAllByQuery(TransformHistory query) {
        // Matches rows against the non-null fields of the example entity.
        return mapper.select(query);
    }

    /**
     * 根据事件ID及唯一键创建病史记录列表
     * <p>
     * 先根据第一个病史的唯一键删除，再批量插入
     *
     * @param projectId   项目ID
     * @param eventId     事件ID
     * @param historyList 病史列表
     * @param userId      创建人
     * @return 插入记录数
     */
    @Transactional(rollbackFor = Exception.class)
    public int createByEvent(@NonNull Integer projectId,
                             @NonNull Integer eventId,
                             @Nullable List<TransformHistory> historyList,
                             String userId) {
        // A null or empty list returns 0 without deleting anything.
        if (CollectionUtils.isEmpty(historyList)) {
            return 0;
        }

        // Every row in the call gets the same creation timestamp.
        Date now = new Date();
        // 设置项目、事件、创建人及创建时间
        for (TransformHistory history : historyList) {
            history.setProjectId(projectId);
            history.setEventId(eventId);
            history.setCreateUser(userId);
            history.setCreateTime(now);
        }

        TransformHistory first = historyList.get(0);

        // Only the first row's hospitalId and emrDbName decide which existing rows are deleted,
        // together with the projectId and eventId just set on it.
        TransformHistory query = TransformHistory.of(first.getProjectId(), first.getEventId(), first.getHospitalId(), first.getEmrDbName());
        int deleted = mapper.delete(query);
        log.debug("删除已存在的病史记录：{}条", deleted);
        int count = 0;
        // 分批插入
        for (List<TransformHistory> histories : Lists.partition(historyList, 500)) {
            count += mapper.insertList(histories);
        }
        log.debug("新增病史记录：{}条", count);
        return count;
    }

}
