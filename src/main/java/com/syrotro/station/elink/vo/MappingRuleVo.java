/*
 * Bundles a configuration's processing scripts, domain mappings and field mappings into one
 * object.
 */
package com.syrotro.station.elink.vo;

import com.syrotro.station.elink.model.DomainMapping;
import com.syrotro.station.elink.model.FieldMapping;
import com.syrotro.station.elink.model.ScriptProcess;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 映射配置规则
 *
 */
@Getter
@Setter
public class MappingRuleVo {

    /**
     * 加工脚本
     */
    private List<ScriptProcess> scriptProcesses;

    /**
     * 领域映射
     */
    private List<DomainMapping> domainMappings;

    /**
     * 字段映射
     */
    private List<FieldMapping> fieldMappings;

    /**
     * Leaves all three lists null until they are set.
     */
    public MappingRuleVo() {
    }

    /**
     * Stores the given list references as passed, so later changes to those lists show through
     * here.
     */
    public MappingRuleVo(List<ScriptProcess> scriptProcesses, List<DomainMapping> domainMappings, List<FieldMapping> fieldMappings) {
        this.domainMappings = domainMappings;
        this.scriptProcesses = scriptProcesses;
        this.fieldMappings = fieldMappings;
    }
}
