/*
 * Stores script processes bound to a project, event and hospital. modify pushes a changed scriptId
 * to linked records before updating the record itself. copy clones rules from one mapping config
 * into another inside one transaction, skipping script types the target already has. The lookup
 * methods cast the inherited mapper to ScriptProcessMapper and delegate to its queries.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.mapper.ScriptProcessMapper;
import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.model.ScriptProcess;
import com.syrotro.station.elink.vo.LinkedHospital;
import com.syrotro.station.elink.vo.ScriptProcessVo;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

@Slf4j
@Service
public class ScriptProcessService extends IntIdService<ScriptProcess> {

    public Integer create(@NonNull ScriptProcess data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getHospitalId(), "医院ID为空");
        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    public void modify(@NonNull ScriptProcess data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        ScriptProcess origin = get(data.getId());
        Assert.notNull(origin, "需要更新的数据不存在");
        // The change is propagated only when the stored record already had a scriptId above 0 and
        // the new value differs from it.
        boolean scriptChanged = origin.getScriptId() > 0 && !Objects.equals(origin.getScriptId(), data.getScriptId());
        if (scriptChanged) {
            // A positive linkedId names the record this one is linked to, and that id is used.
            // Otherwise the record's own id is used. For example, id 12 with linkedId 0 passes 12
            // to the mapper.
            Integer linkedId = origin.getLinkedId() > 0 ? origin.getLinkedId() : origin.getId();
            int ret = ((ScriptProcessMapper) mapper).updateScriptIdForLinked(data.getScriptId(), linkedId);
            log.debug("关联的脚本过程更新：count = {}", ret);
        }
        data.setModifyUser(userId);
        // The record itself is updated after the linked rows. Anything other than exactly one row
        // throws.
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    public List<ScriptProcess> findInConfig(MappingConfig config) {
        return ((ScriptProcessMapper) mapper).findInConfig(config);
    }

    public List<ScriptProcessVo> findMappingProcessInConfig(MappingConfig config) {
        return ((ScriptProcessMapper) mapper).findMappingProcessInConfig(config);
    }

    public List<ScriptProcessVo> findGlobalProcessInProject(Integer projectId) {
        return ((ScriptProcessMapper) mapper).findGlobalProcessInProject(projectId);
    }

    public List<LinkedHospital> findScriptLinkable(ScriptProcess query) {
        return ((ScriptProcessMapper) mapper).findLinkableHospital(query);
    }

    public List<LinkedHospital> findLinkedScripts(@NonNull Integer scriptId) {
        return ((ScriptProcessMapper) mapper).findLinkedHospitals(scriptId);
    }

    private List<ScriptProcess> allByConfig(@NonNull MappingConfig config) {
        ScriptProcess query = new ScriptProcess();
        query.setProjectId(config.getProjectId());
        query.setEventId(config.getEventId());
        query.setHospitalId(config.getHospitalId());
        return selectList(query);
    }

    /**
     * rollbackFor Exception also rolls back on checked exceptions, so a failed insertList leaves
     * the target config unchanged.
     */
    @Transactional(rollbackFor = Exception.class)
    public void copy(MappingConfig sourceConfig, MappingConfig targetConfig) {
        List<ScriptProcess> sourceSps = allByConfig(sourceConfig);
        if (CollectionUtils.isNotEmpty(sourceSps)) {
            // 当前配置现有的脚本规则过程
            List<ScriptProcess> targetSps = allByConfig(targetConfig);
            // The target's existing script types take precedence. With source types A, B, C and
            // target B, only A and C are copied.
            Set<String> stypes = targetSps.stream().map(ScriptProcess::getScriptType).collect(Collectors.toSet());
            // 执行拷贝
            List<ScriptProcess> sps = sourceSps.stream().filter(sp -> !stypes.contains(sp.getScriptType()))
                .peek(sp -> sp.relateToConfig(targetConfig)).collect(Collectors.toList());
            sourceSps.forEach(sp -> sp.relateToConfig(targetConfig));
            if (CollectionUtils.isNotEmpty(sps)) {
                // 必须存在待拷贝的规则
                int records = insertList(sps);
                log.info("拷贝脚本规则: {}条", records);
            }
        }
    }
}
