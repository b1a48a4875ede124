/*
 * Holds a patient study template made of one baseline and an optional list of visit points, each
 * carrying field groups. domains() gathers the distinct non-blank domain names from all groups.
 * doWithGroups() walks every group paired with its owner's name, the baseline's groups first and
 * then each visit point's groups in list order. Both expect a non-null baseline, which validate()
 * asserts before it validates the baseline and each visit point.
 */
package com.syrotro.station.research.study;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.Setter;

import org.springframework.util.Assert;

public class PatientStudyInfo implements Serializable {
    private static final long serialVersionUID = 1228284460039593332L;

    @Getter 
    @Setter 
    private BaselineInfo baseline;
    @Setter
    private List<VisitPointInfo> visitPoints;

    public List<VisitPointInfo> getVisitPoints() {
        // An unset list reads as empty, so the walks below and validation iterate without null
        // checks.
        return visitPoints != null ? visitPoints : Collections.emptyList();
    }

    /**
     * 模板所有用到的表（子模块）
     */
    public Set<String> domains() {
        Set<String> names = Sets.newHashSet();
        // Collecting into a set means a domain used by both the baseline and a visit point appears
        // once.
        baseline.getGroups().forEach(sg -> names.addAll(sg.domains()));
        getVisitPoints().forEach(vp -> vp.getGroups().forEach(sg -> names.addAll(sg.domains())));
        return names;
    }

    /**
     * 执行遍历场景下的逻辑
     */
    public void doWithGroups(BiConsumer<String, StudyFieldGroup> action) {
        baseline.getGroups().forEach(sg -> action.accept(baseline.getName(), sg));
        getVisitPoints().forEach((si) -> si.getGroups().forEach(sg -> action.accept(si.getName(), sg)));
    }

    public void validate() {
        Assert.notNull(baseline, "基线定义未配置");
        baseline.validate();
        getVisitPoints().forEach(StudyInfo::validate);
    }

}
