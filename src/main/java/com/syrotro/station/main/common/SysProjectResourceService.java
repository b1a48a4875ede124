/*
 * Manages a project's menu and API resources, which form a tree through parentId. create refuses a
 * code already present in the project. checkExists throws when a project holds more than one row
 * for a code. copyProjectResource copies another project's tree into this one: it groups the
 * source rows by parent, then createWithParent walks the groups from the parent-0 roots. It
 * inserts codes the target lacks and reuses rows the target already has as parents for their
 * children.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.mapper.SysProjectResourceMapper;
import com.syrotro.station.main.common.model.ResourceCategory;
import com.syrotro.station.main.common.model.SysProjectResource;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;

@Service
public class SysProjectResourceService extends IntIdService<SysProjectResource> {
    /**
     * 根据项目ID获取菜单列表
     * @param projectId
     * @return
     */
    public List<SysProjectResource> findMenusByProjectId(Integer projectId) {
        return ((SysProjectResourceMapper) mapper).findMenusByProjectId(projectId);
    }

    public List<SysProjectResource> findResourcesByProjectId(Integer projectId) {
        SysProjectResource query = new SysProjectResource();
        query.setProjectId(projectId);
        // Only rows in the API category are returned; findAllByProjectId below returns every
        // category.
        query.setCategory(ResourceCategory.API.category);
        return selectList(query);
    }

    public List<SysProjectResource> findAllByProjectId(Integer projectId){
        SysProjectResource query = new SysProjectResource();
        query.setProjectId(projectId);
        return selectList(query);
    }

    public Integer create(@NonNull SysProjectResource data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getCode(), "编码为空");
        Assert.notNull(data.getName(), "名称为空");
        // The project must not already have a row with this code; checkExists also throws on
        // duplicates.
        Assert.isNull(checkExists(data.getProjectId(), data.getCode()), "菜单资源已添加到项目");
        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    private SysProjectResource checkExists(@NonNull Integer projectId, @NonNull String code) {
        SysProjectResource query = new SysProjectResource();
        query.setProjectId(projectId);
        query.setCode(code);
        List<SysProjectResource> rets = selectList(query);
        // More than one row for a project and code is treated as an error instead of picking one.
        Assert.isTrue(rets.size() <= 1, "项目菜单多余1条，请联系系统管理员处理");
        return rets.size() == 1 ? rets.get(0) : null;
    }

    public void modify(SysProjectResource data, String userId) {
        // Unlike create, modify does not check whether the new code is already used in the
        // project.
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getCode(), "菜单编码为空");
        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 删除菜单及其子元素
     * @param id
     */
    public void removeWithChild(Integer id) {
        ((SysProjectResourceMapper) mapper).removeWithChild(id);
    }

    public Integer copyProjectResource(Integer projectId, Integer sourceId) {
        // Rows are read from the source project; an empty source returns 0 without writing.
        List<SysProjectResource> resources = findAllByProjectId(sourceId);
        int count = 0;
        if (!resources.isEmpty()) {
            Map<Integer, List<SysProjectResource>> resourceInGroup = resources.stream()
                    .collect(Collectors.groupingBy(SysProjectResource::getParentId));
            // Copying starts at source parentId 0 with target parent 0, so only rows reachable
            // from parent-0 roots are copied.
            count = createWithParent(projectId, 0, 0, resourceInGroup);
        }
        return count;
    }

    // 递归复制 parentId 下的资源，nParent 为目标项目中对应的父ID；已存在的资源不重复新增
    private int createWithParent(Integer projectId, Integer nParent, Integer parentId, Map<Integer, List<SysProjectResource>> prMap) {
        int count = 0;
        // Removing the group marks it as handled, so each parent's children are visited once.
        List<SysProjectResource> items = prMap.remove(parentId);
        for (SysProjectResource item : items) {
            // Example: source A (id 10, parent 0) and B (id 11, parent 10) give groups {0:[A],
            // 10:[B]}. A is inserted with parent 0 and gets a new id, say 50, then B is inserted
            // under 50, so count is 2. If A's code already existed in the target with id 7, B goes
            // under 7 and count is 1.
            SysProjectResource origin = checkExists(projectId, item.getCode());
            if (Objects.isNull(origin)) {
                SysProjectResource resource = getResource(projectId, nParent, item);
                // count adds up the row counts returned by insertOne, so the result is the number
                // of rows inserted.
                count += insertOne(resource);
                if (!prMap.isEmpty() && prMap.containsKey(item.getId())) {
                    count += createWithParent(projectId, resource.getId(), item.getId(), prMap);
                }
            } else {
                if (!prMap.isEmpty() && prMap.containsKey(item.getId())) {
                    count += createWithParent(projectId, origin.getId(), item.getId(), prMap);
                }
            }

        }
        return count;
    }

    /**
     * Copies the descriptive fields but not the id, so the insert makes a new row; the creator is
     * carried over from the source row.
     */
    private static SysProjectResource getResource(Integer projectId, Integer nParent, SysProjectResource item) {
        SysProjectResource resource = new SysProjectResource();
        resource.setProjectId(projectId);
        resource.setParentId(nParent);
        resource.setName(item.getName());
        resource.setCode(item.getCode());
        resource.setCategory(item.getCategory());
        resource.setIcon(item.getIcon());
        resource.setPosition(item.getPosition());
        resource.setRemark(item.getRemark());
        resource.setPath(item.getPath());
        resource.setCreateUser(item.getCreateUser());
        resource.setClientType(item.getClientType());
        return resource;
    }
}
