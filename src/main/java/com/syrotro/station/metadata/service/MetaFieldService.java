/*
 * Maintains the shared catalogue of metadata fields: create, edit, search, and list the fields not
 * yet in a given domain template. create and modify both run basicValid and then check name
 * uniqueness through findByName before writing. modify also looks up project field rows, so a
 * field already in use keeps its name and data type. Searches share buildQuery, which restricts to
 * normal-status rows, while the not-in-group listing uses a custom mapper query paged by
 * PageHelper.
 */
package com.syrotro.station.metadata.service;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.syrotro.station.metadata.mapper.MetaFieldMapper;
import com.syrotro.station.metadata.mapper.ProjectFieldMapper;
import com.syrotro.station.metadata.model.MetaField;
import com.syrotro.station.metadata.model.ProjectField;
import com.syrotro.station.metadata.vo.MetaDomainFieldVo;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Component
public class MetaFieldService extends IntIdService<MetaField> {

  private final ProjectFieldMapper fieldMapper;

  public MetaFieldService(ProjectFieldMapper fieldMapper) {
    this.fieldMapper = fieldMapper;
  }

  public Integer create(@NonNull MetaField data, String userId) {
    basicValid(data);
    MetaField exists = findByName(data.getName());
    // A name that matches any existing entry rejects the insert.
    Assert.isNull(exists, "同名字段已存在，请重新命名字段");
    data.setCreateUser(userId);
    int ret = insertOne(data);
    Assert.isTrue(ret == 1, "新增数据失败");
    return data.getId();
  }

  public void modify(@NonNull MetaField data, String userId) {
    Assert.notNull(data.getId(), "记录ID为空");
    basicValid(data);
    MetaField exists = findByName(data.getName());
    // A clash is tolerated only when the match is the record being edited, so saving a record
    // under its own name passes.
    Assert.isTrue(Objects.isNull(exists) || Objects.equals(exists.getId(),
        data.getId()), "同名字段已存在，请重新命名字段");
    MetaField origin = get(data.getId());
    // Project fields are matched on the stored name, not the incoming one, so the check sees the
    // links that exist before this edit.
    boolean used = checkIfLinked(origin.getName());
    if (used) {
      Assert.isTrue(origin.getName().equals(data.getName()), "正在使用中的字段不允许修改字段名");
      Assert.isTrue(origin.getDataType().equals(data.getDataType()), "正在使用中的字段不允许修改数据类型");
    }
    data.setModifyUser(userId);
    int ret = update(data);
    Assert.isTrue(ret == 1, "修改数据失败");
  }

  // 判断是否正在使用
  private boolean checkIfLinked(String name) {
    Condition condition = new Condition(ProjectField.class);
    condition.and()
        .andEqualTo("name", name)
        .andEqualTo("status", IBaseDto.NORMAL);
    List<ProjectField> items = fieldMapper.selectByExample(condition);
    return CollectionUtils.isNotEmpty(items);
  }

  private void basicValid(MetaField data) {
    Assert.isTrue(StringUtils.isNotBlank(data.getLabel()), "字段中文名为空");
    Assert.isTrue(StringUtils.isNotBlank(data.getName()), "字段名为空");
    // Names must start with a letter, end with a letter or digit, and contain only letters, digits
    // and underscores, with 2 to 64 characters. "ab_1" passes; "a" is too short for the pattern
    // and "ab_" ends with an underscore.
    Assert.isTrue(
        data.getName().matches("^[a-zA-Z][a-zA-Z0-9_]*[a-zA-Z0-9]$")
            && data.getName().length() < 65,
        "字段key命名不符合规则,请重新命名");
    Assert.isTrue(StringUtils.isNotBlank(data.getDataType()), "字段数据类型为空");
  }

  public MetaField findByName(String name) {
    if (StringUtils.isBlank(name)) {
      return null;
    }
    // Surrounding spaces are dropped, so " bp " finds the entry stored as "bp". Only the first of
    // several matches is returned.
    name = name.trim();
    MetaField query = new MetaField();
    query.setName(name);
    List<MetaField> fieldList = selectList(query);
    return CollectionUtils.isNotEmpty(fieldList) ? fieldList.get(0) : null;
  }

  private Condition buildQuery(MetaField query) {
    Condition condition = new Condition(MetaField.class);
    Example.Criteria criteria = condition.createCriteria();
    criteria.andEqualTo("status", IBaseDto.NORMAL);
    boolean hasName = StringUtils.isNotBlank(query.getName());
    boolean hasLabel = StringUtils.isNotBlank(query.getLabel());
    // With both filters, the extra criteria group yields status = normal AND (label LIKE %label%
    // OR name LIKE %name%), so a row matching either text is kept. With one filter, it is ANDed
    // onto the status criteria.
    if (hasLabel && hasName) {
      condition.and().andLike("label", "%" + query.getLabel() + "%")
          .orLike("name", "%" + query.getName() + "%");
    } else {
      if (hasLabel) {
        criteria.andLike("label", "%" + query.getLabel() + "%");
      }
      if (hasName) {
        criteria.andLike("name", "%" + query.getName() + "%");
      }
    }
    return condition;
  }

  public PageResult<MetaField> pageList(PageQuery<MetaField> pageQuery) {
    MetaField query = pageQuery.getOrDefaultQuery(MetaField::new);
    Condition condition = buildQuery(query);
    condition.and()
        .andEqualTo("status", IBaseDto.NORMAL);
    condition.setOrderByClause(" create_time desc ");
    return selectPage(condition, pageQuery);
  }

  // 找出模板分组中没有的元分组字段
  public PageResult<MetaField> findMetaFieldNotInGroup(
      PageQuery<MetaDomainFieldVo> pageQuery) {
    MetaDomainFieldVo query = pageQuery.getOrDefaultQuery(MetaDomainFieldVo::new);
    Assert.notNull(query.getDomainId(), "分组模版ID为空");
    Integer domainId = query.getDomainId();
    String label = StringUtils.isNotBlank(query.getLabel())
        ? query.getLabel().trim() : null;
    String name = StringUtils.isNotBlank(query.getName())
        ? query.getName().trim() : null;
    MetaFieldMapper metaFieldMapper = (MetaFieldMapper) mapper;
    // startPage binds paging to the current thread, so the mapper query run inside doSelectPage is
    // paged and counted. Closing the Page clears that binding even if the query throws.
    try (Page<MetaField> ret = PageHelper
        .startPage(pageQuery.getPageIndex(), pageQuery.getPageSize())) {
      ret.doSelectPage(() -> metaFieldMapper.findMetaKeyNotInGroup(domainId, label, name));
      return new PageResult<>(ret.getPageNum(), ret.getPageSize(),
          ret.getTotal(), ret.getResult());
    }
  }


  public List<MetaField> listByQuery(MetaField query, Integer size) {
    Condition condition = buildQuery(query);
    condition.and()
        .andEqualTo("status", IBaseDto.NORMAL);
    condition.setOrderByClause(" create_time desc ");
    // Returns only the first page of up to size rows, newest first.
    return selectPage(condition, 1, size);
  }

}
