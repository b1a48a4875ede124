/*
 * Manages project field records on top of the generic IntIdService base. create and modify
 * validate a field first. They then reject it when another record with the same name, domain name
 * and project ID exists, and only after that insert or update it. Queries built with a tk.mybatis
 * Condition restrict results to NORMAL status, while the example-probe lookups set no status on
 * the probe. modifyPositions rewrites ordering as 1..n in list order inside one transaction, and
 * removeByDomainAndProject soft-deletes a whole domain's fields.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.mapper.ProjectFieldMapper;
import com.syrotro.station.metadata.model.ProjectField;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;

import tk.mybatis.mapper.entity.Condition;

/**
 * 项目字段服务实现
 *
 */
@Service
public class ProjectFieldService extends IntIdService<ProjectField> {

    /**
     * 添加项目字段
     * @param data 项目字段实体
     * @param userId 操作人ID
     * @return 记录ID
     */
    public Integer create(@NonNull ProjectField data, String userId) {
        // Validation runs first, so the duplicate lookup below never receives a blank or malformed
        // name.
        basicValid(data);
        // The uniqueness key is name plus domain name plus project ID, so the same name may exist
        // in another domain or project.
        Assert.isNull(findByNameAndDomain(data.getName(), data.getDomainName(), data.getProjectId()),
                String.format("%s.%s: 同名字段在当前分组域中已存在", data.getDomainName(), data.getName()));
        data.setCreateUser(userId);
        // The returned ID is read back from data after the insert, so it relies on insertOne
        // filling the generated key; a row count other than 1 throws IllegalArgumentException.
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 修改项目字段信息
     * @param data 项目字段实体
     * @param userId 操作人ID
     */
    public void modify(@NonNull ProjectField data, String userId) {
        // An ID is required because update targets the row by primary key.
        Assert.notNull(data.getId(), "记录ID为空");
        basicValid(data);
        ProjectField exists = findByNameAndDomain(data.getName(), data.getDomainName(), data.getProjectId());
        // A same-name match is accepted only when it is this very record, so saving a field under
        // its current name passes while taking another record's name fails.
        Assert.isTrue(Objects.isNull(exists) || Objects.equals(exists.getId(),
                data.getId()),"同名字段在当前分组域中已存在");
        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 基础数据校验
     * @param data 实体
     */
    private void basicValid(ProjectField data) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        // Domain name is only checked for null, so an empty string passes here.
        Assert.notNull(data.getDomainName(), "分组域名为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getLabel()), "字段中文名为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()), "字段名为空");
        // A name must start with a letter, contain only letters, digits and underscores, end with
        // a letter or digit, and stay within 64 characters; the pattern needs at least two
        // characters, so "a" and "abc_" fail while "a1" and "a_b" pass.
        Assert.isTrue(data.getName().matches("^[a-zA-Z][a-zA-Z0-9_]*[a-zA-Z0-9]$")
                            && data.getName().length() < 65,
                String.format("%s.%s: 字段key命名不符合规则,请重新命名", data.getDomainName(), data.getName()));
        Assert.isTrue(StringUtils.isNotBlank(data.getDataType()), "字段数据类型为空");
    }

    /**
     * 根据名称和分组域获取实体
     * @param name 完整名称
     * @param domainName 分组域完整名称
     * @param projectId 项目ID
     * @return 项目字段实体
     */
    public ProjectField findByNameAndDomain(@NonNull String name, String domainName, Integer projectId) {
        ProjectField query = new ProjectField();
        query.setName(name);
        query.setDomainName(domainName);
        query.setProjectId(projectId);
        List<ProjectField> fieldList = selectList(query);
        // When several rows match, the first one returned is used; no ordering is requested.
        return CollectionUtils.isNotEmpty(fieldList) ? fieldList.get(0) : null;
    }

    /**
     * 修改排序值
     * @param id 主键
     * @param position 排序值
     * @param userId 操作人
     */
    public void modifyPosition(Integer id, Integer position, String userId) {
        // A fresh entity carrying only the ID, new position and modifying user is handed to
        // update, so other properties are left null on it.
        ProjectField field = new ProjectField();
        field.setId(id);
        field.setPosition(position);
        field.setModifyUser(userId);
        int result = update(field);
        Assert.isTrue(result == 1, "更新排序失败");
    }

    /**
     * Each ID gets its 1-based index as position, e.g. [7, 3, 9] gives 7→1, 3→2, 9→3; a failed
     * update throws and rolls back the earlier ones, and a null or empty list does nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void modifyPositions(List<Integer> ids, String userId) {
        if (CollectionUtils.isNotEmpty(ids)) {
            int pos = 1;
            for (Integer id : ids) {
                modifyPosition(id, pos++, userId);
            }
        }
    }

    /**
     * 查询项目分组域的字段列表
     * @param domainName 分组域完整名称
     * @param projectId 项目ID
     * @return 字段列表
     */
    public List<ProjectField> findByDomainAndProject(@NonNull String domainName, @NonNull Integer projectId) {
        Condition condition = new Condition(ProjectField.class);
        // Only NORMAL-status fields of this domain and project are returned, sorted by position
        // ascending.
        condition.and()
                .andEqualTo("status", IBaseDto.NORMAL)
                .andEqualTo("projectId", projectId)
                .andEqualTo("domainName", domainName);
        condition.orderBy("position").asc();
        return selectList(condition);
    }

    /**
     * 删除项目分组字段
     * @param domainName 分组域名称
     * @param projectId 项目ID
     * @param userId 操作人ID
     */
    public int removeByDomainAndProject(@NonNull String domainName, @NonNull Integer projectId, String userId) {
        // Every matching row gets DELETED status, whatever its current status;
        // updateByExampleSelective writes only the non-null properties of update and returns the
        // affected row count.
        ProjectField update = new ProjectField();
        update.setStatus(IBaseDto.DELETED);
        update.setModifyUser(userId);
        Condition condition = new Condition(ProjectField.class);
        condition.and()
                .andEqualTo("projectId", projectId)
                .andEqualTo("domainName", domainName);
        return mapper.updateByExampleSelective(update, condition);
    }

    /**
     * 查询项目相关的字段集合
     * @param projectId 项目ID
     * @return 字段集合
     */
    public List<ProjectField> findByProject(Integer projectId) {
        // The probe sets only the project ID, so no status condition is placed on it, unlike
        // findByDomainAndProject.
        ProjectField query = new ProjectField();
        query.setProjectId(projectId);
        return selectList(query);
    }

    /**
     * 根据项目ID获取字段列表
     * @param projectId 项目ID
     * @return 项目字段列表
     */
    public List<ProjectField> findByProjectId(Integer projectId) {
        // The cast assumes the injected mapper is a ProjectFieldMapper.
        return ((ProjectFieldMapper) this.mapper).findByProjectId(projectId);
    }

    /**
     * 查询项目中同名的字段
     * @param name 字段名
     * @return 字段列表
     */
    public List<ProjectField> findByName(String name) {
        Condition condition = new Condition(ProjectField.class);
        // Matches the name across all projects and domains, NORMAL status only.
        condition.and().andEqualTo("status", IBaseDto.NORMAL).andEqualTo("name", name);
        return selectList(condition);
    }
}
