/*
 * Receives a task template and a list of config IDs. valid() checks them, and toTaskList() expands
 * them into one TerminologyTask per config ID. toTaskList() copies from task without a null check,
 * so valid() should run before it.
 */
package com.syrotro.station.metadata.vo;

import com.syrotro.station.metadata.model.TerminologyTask;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;
import org.springframework.util.Assert;

@Getter
@Setter
public class TerminologyTaskParam {

    private TerminologyTask task;

    private List<Integer> configIds;

    /**
     * Spring's Assert throws IllegalArgumentException with the matching message at the first
     * failed check, in this order. configIds must be non-empty, but it may still hold null
     * entries.
     */
    public void valid() {
        Assert.notNull(this.task, "参数错误");
        Assert.notEmpty(this.configIds, "数据配置ID列表为空");
        Assert.notNull(this.task.getProjectId(), "项目ID为空");
        Assert.notNull(this.task.getRuleId(), "术语详情ID为空");
        Assert.notNull(this.task.getDn(), "分组域为空");
        Assert.notNull(this.task.getFn(), "字段名为空");
        Assert.notNull(this.task.getLeaderId(), "负责人ID为空");
    }

    /**
     * Null IDs are skipped. For example, configIds [3, null, 5] gives two tasks with configId 3
     * and 5, each otherwise a copy of task's properties.
     */
    public List<TerminologyTask> toTaskList() {
        if (this.configIds == null || this.configIds.isEmpty()) {
            return Collections.emptyList();
        }
        return this.configIds.stream().filter(Objects::nonNull).map(configId -> {
            TerminologyTask entity = new TerminologyTask();
            BeanUtils.copyProperties(this.task, entity);
            entity.setConfigId(configId);
            return entity;
        }).collect(Collectors.toList());
    }
}
