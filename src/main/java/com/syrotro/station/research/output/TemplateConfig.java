/*
 * Export template holding the domain, sheet and field-group definitions. getGroups never returns
 * null, so validate, doWithGroups, domains and StatHistoryDelegate can iterate it without null
 * checks.
 */
package com.syrotro.station.research.output;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrotro.station.research.study.StudyFieldGroup;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.springframework.util.Assert;

/**
 * 导出模板结构
 */
@Setter
@Getter
public class TemplateConfig {

    /**
     * 导出域定义
     */
    private List<TemplateDomain> domains;

    /**
     * 导出的 sheet 页定义
     */
    private List<TemplateSheet> sheets;

    /**
     * 字段分组
     */
    private List<StudyFieldGroup> groups;

    public List<StudyFieldGroup> getGroups() {
        return groups != null ? groups : Collections.emptyList();
    }

    /**
     * Each group validates itself first, so its own errors surface before the template-level
     * checks. Then at least one group is required and names must be unique: names a, b, a give a
     * list of 3 but a set of 2, so the check fails.
     */
    public void validate() {
        List<String> gnameList = Lists.newArrayList();
        this.getGroups().forEach(sg -> {
            sg.validate();
            gnameList.add(sg.getName());
        });
        Set<String> gnameSet = Sets.newHashSet(gnameList);
        Assert.isTrue(!gnameList.isEmpty(), "至少包含一个分组模块");
        Assert.isTrue(gnameList.size() == gnameSet.size(), "模块名存在重复");
    }

    /**
     * 遍历分组
     */
    public void doWithGroups(Consumer<StudyFieldGroup> action) {
        this.getGroups().forEach(action);
    }

    /**
     * 获取涉猎到的所有域
     */
    public Set<String> domains() {
        // The HashSet merges domains shared by several groups and keeps no order.
        Set<String> names = Sets.newHashSet();
        this.getGroups().forEach(sg -> {
            names.addAll(sg.domains());
        });
        return names;
    }

}
