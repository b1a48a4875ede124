/*
 * Stores check results and handles follow-up on them: listing by task, marking many results
 * resolved at once, and testing whether a task still has open results through a custom mapper
 * count.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.mapper.DataQualityCheckResultMapper;
import com.syrotro.station.elink.model.DataQualityCheckResult;
import com.syrotro.station.elink.model.DisposeStatus;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

import tk.mybatis.mapper.entity.Condition;

@Service
public class DataQualityCheckResultService extends IntIdService<DataQualityCheckResult> {

    public List<DataQualityCheckResult> findByTaskId(Integer taskId) {
        DataQualityCheckResult query = new DataQualityCheckResult();
        query.setTaskId(taskId);
        return selectList(query);
    }

    /*
     * 批量修复
     */
    public void resolveMutiples(List<Integer> ids, String questionCause) {
        // A null or empty list is rejected, so the update never runs without an id filter.
        Assert.notEmpty(ids, "ID列表为空");
        Condition condition = new Condition(DataQualityCheckResult.class);
        condition.createCriteria().andIn("id", ids);

        DataQualityCheckResult up = new DataQualityCheckResult();
        up.setDisposeStatus(DisposeStatus.succeed.name());
        up.setQuestionCause(questionCause);
        // A selective update writes only non-null properties, so status and cause change while the
        // other columns stay; a null cause leaves that column untouched.
        mapper.updateByExampleSelective(up, condition);
    }

    public boolean checkIfAllClosed(Integer taskId) {
        // countUnClosed exists only on DataQualityCheckResultMapper, which is why the generic
        // mapper is cast.
        DataQualityCheckResultMapper rm = (DataQualityCheckResultMapper) mapper;
        int count = rm.countUnClosed(taskId);
        return count == 0;
    }
}
