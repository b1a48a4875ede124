/*
 * Keeps the link rows between a project event and its domains. modify checks the required
 * identifiers before updating one row. upsertMultiDomains brings the stored domain names for one
 * project and event in line with a given list. It inserts names that are new and marks rows whose
 * names are absent as deleted.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.ProjectEventDomain;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;

import tk.mybatis.mapper.entity.Condition;

@Service
public class ProjectEventDomainService extends IntIdService<ProjectEventDomain> {

    public void modify(@NonNull ProjectEventDomain data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "事件ID为空");
        Assert.notNull(data.getDomainName(), "分组域名为空");
        Assert.notNull(data.getLabelAlias(), "字段中文名为空");
        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    public List<ProjectEventDomain> findByProjectAndEvent(@NonNull Integer projectId, @NonNull Integer eventId) {
        ProjectEventDomain query = new ProjectEventDomain();
        query.setProjectId(projectId);
        query.setEventId(eventId);
        return selectList(query);
    }

    public void upsertMultiDomains(@NonNull List<ProjectEventDomain> domains, String userId) {
        // An empty list changes nothing, so it cannot unlink every domain of an event.
        if (domains.isEmpty()) {
            return;
        }
        // Project and event come from the first element only.
        ProjectEventDomain first = domains.get(0);
        Set<String> domainsDNS = domains.stream()
                .map(ProjectEventDomain::getDomainName).collect(Collectors.toSet());
        List<ProjectEventDomain> origins = findByProjectAndEvent(first.getProjectId(), first.getEventId());
        Set<String> originDNS = origins.stream()
                .map(ProjectEventDomain::getDomainName).collect(Collectors.toSet());
        // Stored a and b with input b and c inserts c, soft-deletes a, and leaves b as is.
        // createUser is set on the caller's objects that get inserted.
        List<ProjectEventDomain> addList = domains.stream()
                .filter(i -> !originDNS.contains(i.getDomainName()))
                .peek(i -> i.setCreateUser(userId))
                .collect(Collectors.toList());
        if (!addList.isEmpty()) {
            int ret = insertList(addList);
            Assert.isTrue(ret == addList.size(), "数据插入失败");
        }
        List<Integer> removeIds = origins.stream()
                .filter(i -> !domainsDNS.contains(i.getDomainName()))
                .map(ProjectEventDomain::getId)
                .collect(Collectors.toList());
        if(!removeIds.isEmpty()) {
            ProjectEventDomain ent = new ProjectEventDomain();
            ent.setModifyUser(userId);
            ent.setStatus(IBaseDto.DELETED);
            Condition query = new Condition(ProjectEventDomain.class);
            query.and().andIn("id", removeIds);
            // Only status and modifier are written, for all ids in one statement. The affected
            // count must equal the number of ids.
            int ret = mapper.updateByExampleSelective(ent, query);
            Assert.isTrue(ret == removeIds.size(), "数据操作失败");
        }

    }

}
