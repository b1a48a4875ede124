/*
 * Maintains a project's domains and the fields attached to them. create and modify validate the
 * key format and enforce a unique name per project. They also allow at most one patient-type and
 * one medical-history-type domain per project. createWithFields and appendFieldsFromMetaDomain
 * copy a metadata domain template's field list into project fields through MetaDomainFieldService
 * and ProjectFieldService, numbering their positions. Order is kept in a position column that
 * modifyPositions rewrites and findByProjectId reads back. removeAsWellFields deletes a domain
 * together with the fields bound to it by domain name and project.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.DomainType;
import com.syrotro.station.metadata.model.MetaDomain;
import com.syrotro.station.metadata.model.ProjectDomain;
import com.syrotro.station.metadata.model.ProjectField;
import com.syrotro.station.metadata.vo.MetaDomainFieldVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectDomainService extends IntIdService<ProjectDomain> {

  private final MetaDomainService metaDomainService;
  private final MetaDomainFieldService metaDomainFieldService;
  private final ProjectFieldService projectFieldService;

  public Integer create(@NonNull ProjectDomain data, String userId) {
    basicValid(data);
    Assert.isNull(findByNameAndProject(data.getName(), data.getProjectId()), "项目下同名域已存在");
    Short domainType = data.getDomainType();
    // Objects.equals compares boxed values of the same type only, so the code is turned into a
    // Short to be comparable with the Short domainType.
    boolean isPatient = Objects.equals(Short.valueOf(DomainType.PATIENT.getCode()), domainType);
    boolean isMh = Objects.equals(Short.valueOf(DomainType.MH.getCode()), domainType);
    if (isPatient || isMh) {
      // A second patient or medical-history domain in the same project is refused; other domain
      // types may repeat.
      Assert.isNull(findByDomainTypeAndProject(domainType, data.getProjectId()),
          (isPatient ? "患者基础域" : "病史基础域") + "有且只能有一个分组域定义");
    }
    data.setCreateUser(userId);
    int ret = insertOne(data);
    Assert.isTrue(ret == 1, "新增数据失败");
    return data.getId();
  }


  @Transactional(rollbackFor = Exception.class)
  public Integer createWithFields(@NonNull ProjectDomain data, String userId,
      @Nullable Integer domainId) {
    // create runs inside this transaction, so a failed field insert below also rolls back the new
    // domain row.
    Integer id = create(data, userId);
    // 查询元数据
    if (Objects.nonNull(domainId) && domainId > 0) {
      List<MetaDomainFieldVo> fieldVos = metaDomainFieldService.allFieldByDomainId(domainId);
      List<ProjectField> fields = new ArrayList<>(fieldVos.size());
      int position = 1;
      for (MetaDomainFieldVo fv : fieldVos) {
        ProjectField field = new ProjectField();
        // id and modifyUser are excluded so each copy is inserted as a new row instead of carrying
        // the template row's values.
        BeanUtils.copyProperties(fv, field, "id", "modifyUser");
        field.setDomainName(data.getName());
        field.setProjectId(data.getProjectId());
        field.setCreateUser(userId);
        // Copies are numbered in template order from 1; three template fields get positions 1, 2
        // and 3.
        field.setPosition(position++);
        field.setUnitProvided(false);
        fields.add(field);
      }
      if (CollectionUtils.isNotEmpty(fields)) {
        int ret = projectFieldService.insertList(fields);
        Assert.isTrue(ret == fields.size(), "插入数据失败");
      }
    }
    return id;
  }

  public int appendFieldsFromMetaDomain(@NonNull Integer projectId, @NonNull String domainName,
      String userId) {
    MetaDomain metaDomain = metaDomainService.findByName(domainName);
    Assert.notNull(metaDomain, "元分组域模版不存在");
    List<MetaDomainFieldVo> fieldVos = metaDomainFieldService
        .allFieldByDomainId(metaDomain.getId());
    // An empty template returns 0 without reading the project's existing fields.
    if (CollectionUtils.isEmpty(fieldVos)) {
      return 0;
    }
    List<ProjectField> fields = projectFieldService
        .findByDomainAndProject(domainName, projectId);
    List<String> fieldNames = fields.stream()
        .map(ProjectField::getName).collect(Collectors.toList());
    // New fields continue after the highest existing position. With positions 1..5 the appended
    // ones get 6, 7 and so on. With no existing fields the default of 0 makes the first appended
    // field 1.
    Integer maxPosition = fields.stream()
        .map(ProjectField::getPosition).max(Integer::compareTo).orElse(0);
    List<ProjectField> appendFields = new ArrayList<>();
    for (MetaDomainFieldVo fv : fieldVos) {
      // Matching is by field name only. With existing fields a and b and a template of a, b and c,
      // only c is appended.
      if (!fieldNames.contains(fv.getName())) {
        ProjectField field = new ProjectField();
        BeanUtils.copyProperties(fv, field, "id", "modifyUser");
        field.setDomainName(domainName);
        field.setProjectId(projectId);
        field.setCreateUser(userId);
        field.setPosition(++maxPosition);
        field.setUnitProvided(false);
        appendFields.add(field);
      }
    }
    if (CollectionUtils.isNotEmpty(appendFields)) {
      int ret = projectFieldService.insertList(appendFields);
      Assert.isTrue(ret == appendFields.size(), "插入数据失败");
      // Returns the number of rows inserted, or 0 when every template field is already present.
      return ret;
    }
    return 0;
  }


  public void modify(@NonNull ProjectDomain data, String userId) {
    Assert.notNull(data.getId(), "记录ID为空");
    basicValid(data);
    ProjectDomain exists = findByNameAndProject(data.getName(), data.getProjectId());
    // A name clash counts only if it belongs to another record. The same self-exclusion applies to
    // the single patient or medical-history domain check below.
    Assert.isTrue(Objects.isNull(exists) || Objects.equals(exists.getId(), data.getId()),
        "项目下同名域已存在");
    Short domainType = data.getDomainType();
    boolean isPatient = Objects.equals(Short.valueOf(DomainType.PATIENT.getCode()), domainType);
    boolean isMh = Objects.equals(Short.valueOf(DomainType.MH.getCode()), domainType);
    if (isPatient || isMh) {
      exists = findByDomainTypeAndProject(domainType, data.getProjectId());
      Assert.isTrue(Objects.isNull(exists) || Objects.equals(exists.getId(), data.getId()),
          (isPatient ? "患者基础域" : "病史基础域") + "有且只能有一个分组域定义");
    }
    data.setModifyUser(userId);
    int ret = update(data);
    Assert.isTrue(ret == 1, "修改数据失败");
  }

  private void basicValid(ProjectDomain data) {
    Assert.notNull(data.getProjectId(), "项目ID为空");
    String domainName = data.getName();
    Assert.isTrue(StringUtils.isNotBlank(domainName), "分组域名为空");
    Assert.isTrue(
        domainName.matches("^[a-zA-Z][a-zA-Z0-9_]+[a-zA-Z0-9]$")
            && domainName.length() > 3 && domainName.length() < 64,
        "分组key命名不符合规范，请按要求重新命名");
    Assert.isTrue(StringUtils.isNotBlank(data.getLabel()), "分组域中文名为空");
    Assert.notNull(data.getDataType(), "分组域数据类型为空");
    Assert.notNull(data.getDomainType(), "域类型为空");
  }

  public ProjectDomain findByNameAndProject(@NonNull String name, @NonNull Integer projectId) {
    ProjectDomain query = new ProjectDomain();
    query.setName(name);
    query.setProjectId(projectId);
    List<ProjectDomain> domains = selectList(query);
    // When several rows qualify, only the first is returned; null means none.
    return CollectionUtils.isNotEmpty(domains) ? domains.get(0) : null;
  }

  public ProjectDomain findByDomainTypeAndProject(@NonNull Short domainType,
      @NonNull Integer projectId) {
    ProjectDomain query = new ProjectDomain();
    query.setDomainType(domainType);
    query.setProjectId(projectId);
    List<ProjectDomain> domains = selectList(query);
    return CollectionUtils.isNotEmpty(domains) ? domains.get(0) : null;
  }

  private Condition buildQuery(@NonNull ProjectDomain query) {
    Condition condition = new Condition(ProjectDomain.class);
    Example.Criteria criteria = condition.createCriteria();
    criteria.andEqualTo("status", IBaseDto.NORMAL);
    return condition;
  }

  public PageResult<ProjectDomain> pageList(@NonNull PageQuery<ProjectDomain> pageQuery) {
    ProjectDomain query = pageQuery.getOrDefaultQuery(ProjectDomain::new);
    Condition condition = buildQuery(query);
    // Lists normal-status domains, newest first.
    condition.orderBy("createTime").desc();
    return selectPage(condition, pageQuery);
  }

  public List<ProjectDomain> findByProjectId(Integer projectId) {
    Condition condition = new Condition(ProjectDomain.class);

    condition.and().andEqualTo("status", IBaseDto.NORMAL)
        .andEqualTo("projectId", projectId);
    // Ascending position gives the order last saved by modifyPositions.
    condition.orderBy("position").asc();
    return selectList(condition);
  }

  public void resetParent(@NonNull Integer id, @NonNull String parentName) {
    ProjectDomain domain = new ProjectDomain();
    domain.setId(id);
    domain.setParentName(parentName);
    // Only id and parentName are set on the entity. A row count other than 1, such as for an
    // unknown id, raises an error.
    int ret = update(domain);
    Assert.isTrue(ret == 1, "数据库操作失败");
  }

  public void modifyPosition(Integer id, Integer position, String userId) {
    ProjectDomain domain = new ProjectDomain();
    domain.setId(id);
    domain.setPosition(position);
    domain.setModifyUser(userId);
    int result = update(domain);
    Assert.isTrue(result == 1, "更新排序失败");
  }

  @Transactional(rollbackFor = Exception.class)
  public void modifyPositions(List<Integer> ids, String userId) {
    if (CollectionUtils.isNotEmpty(ids)) {
      // Positions follow list order from 1: ids [7, 3, 9] become 7→1, 3→2, 9→3. A failed update
      // rolls back the ones already written.
      int pos = 1;
      for (Integer id : ids) {
        modifyPosition(id, pos++, userId);
      }
    }
  }

  @Transactional(rollbackFor = Exception.class)
  public void removeAsWellFields(@NonNull Integer id, String userId) {
    ProjectDomain domain = get(id);
    // An unknown id returns without any change.
    if (Objects.isNull(domain)) {
      return;
    }
    int ret = remove(id, userId, ProjectDomain.class);
    Assert.isTrue(ret == 1, "数据库操作失败");
    // Domain name and project are read from the loaded row because fields are tied to the domain
    // by those two values, not by its id.
    Integer projectId = domain.getProjectId();
    String domainName = domain.getName();
    ret = projectFieldService.removeByDomainAndProject(domainName, projectId, userId);
    // The number of removed fields is only logged; zero is not treated as an error.
    if (log.isDebugEnabled()) {
      log.debug("删除域关联的字段个数: {} ", ret);
    }
  }

}
