/*
 * A named group of field sets within a baseline or visit point. domains() collects the distinct
 * domain names its sets read from, and validate() requires a non-blank name and at least one field
 * set before it validates each set.
 */
package com.syrotro.station.research.study;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class StudyFieldGroup {
    /**分组模块名称*/
    @Getter 
    @Setter 
    private String name;

    @Getter 
    @Setter 
    private String label;

    @Setter
    private List<StudyFieldSet> fieldSets;

    public List<StudyFieldSet> getFieldSets() {
        return fieldSets != null ? fieldSets : Collections.emptyList();
    }

    /**
     * 模板所有用到的表（子模块）
     */
    public Set<String> domains() {
        // Blank domain names are dropped; a CONST set passes validation without one.
        return getFieldSets().stream().map(StudyFieldSet::getDomainName).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    public void validate() {
        Assert.hasText(name, "分组模块名为空");
        Assert.notEmpty(getFieldSets(), "分组模块下至少有一个字段或字段组的配置");
        getFieldSets().forEach(StudyFieldSet::validate);
    }

}
