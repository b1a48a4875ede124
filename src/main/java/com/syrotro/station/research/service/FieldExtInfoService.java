/*
 * Stores and looks up extension field records for a project, each tying a domain name and field
 * name to an extension property and an optional JSON payload. create and modify run validate
 * before writing, and each asserts that exactly one row was written. findByQuery turns whichever
 * query fields are set into a status-filtered condition. The project-scoped lookups all start from
 * findByProjectId, which reads the project's full list through CacheUtil with findProjectAll as
 * its loader. They then filter, group or parse that list in memory rather than querying again.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.FieldExtInfo;
import com.syrotro.station.research.model.FieldExtProp;
import com.syrotro.station.research.vo.ExcludeHospitals;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.cache.utils.CacheUtil;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.utils.JsonUtil;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Service
public class FieldExtInfoService extends IntIdService<FieldExtInfo> {

    /**
     * 创建
     *
     * @param data   数据
     * @param userId 用户ID
     * @return 新增的ID
     */
    public Integer create(@NonNull FieldExtInfo data, String userId) {
        // validate runs before the creator is set, so an invalid record fails with an
        // IllegalArgumentException from Assert and no insert is attempted.
        validate(data);

        data.setCreateUser(userId);
        final int ret = insertOne(data);
        // Any row count other than 1 throws, so the id is returned only after a successful
        // single-row insert.
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 修改
     *
     * @param data   数据
     * @param userId 用户ID
     */
    public void modify(@NonNull FieldExtInfo data, String userId) {
        // The id is checked before validate, so a record with no id fails with this message even
        // if other required fields are also missing.
        Assert.notNull(data.getId(), "记录ID为空");
        validate(data);
        data.setModifyUser(userId);
        final int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * Project and event ids must be non-null and the four text fields must be non-blank;
     * hospitalId and extJson are not required. The first failing check throws, so only one message
     * is reported per call.
     */
    private void validate(@NonNull FieldExtInfo data) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "项目事件ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getExtProp()), "扩展属性为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getDomainName()), "分组域名为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getFieldName()), "字段名为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getLabel()), "字段标签为空");
    }

    private Condition buildQuery(@NonNull FieldExtInfo query) {
        Condition condition = new Condition(FieldExtInfo.class);
        final Example.Criteria criteria = condition.createCriteria();
        // Only rows with NORMAL status match. Each set field adds an equality and blank strings
        // count as unset, so an empty query matches every NORMAL row.
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (Objects.nonNull(query.getEventId())) {
            criteria.andEqualTo("eventId", query.getEventId());
        }
        if (Objects.nonNull(query.getHospitalId())) {
            criteria.andEqualTo("hospitalId", query.getHospitalId());
        }
        if (StringUtils.isNotBlank(query.getExtProp())) {
            criteria.andEqualTo("extProp", query.getExtProp());
        }
        if (StringUtils.isNotBlank(query.getDomainName())) {
            criteria.andEqualTo("domainName", query.getDomainName());
        }
        return condition;
    }

    /**
     * 查找扩展字段
     *
     * @param query 查询条件
     * @return 列表
     */
    public List<FieldExtInfo> findByQuery(@NonNull FieldExtInfo query) {
        Condition condition = buildQuery(query);
        return this.selectList(condition);
    }

    /**
     * Selects by an example entity that has only projectId set; this is the loader handed to the
     * cache in findByProjectId.
     */
    private List<FieldExtInfo> findProjectAll(@NonNull Integer projectId) {
        FieldExtInfo query = new FieldExtInfo();
        query.setProjectId(projectId);
        return this.selectList(query);
    }

    /**
     * 查找项目下的扩展字段
     *
     * @param projectId 项目ID
     * @return 列表
     */
    public List<FieldExtInfo> findByProjectId(@NonNull Integer projectId) {

        // The project id becomes a string key part with ":ALL" as suffix, so every project has its
        // own cached list.
        return CacheUtil.get("METADATA:FIELDEXT", "" + projectId, ":ALL",
                () -> findProjectAll(projectId));
    }

    /**
     * 查找项目下的扩展字段: 根据扩展属性获取
     *
     * @param projectId 项目ID
     * @param extProp   扩展属性
     * @return 列表
     */
    public List<FieldExtInfo> findByProjectAndProp(@NonNull Integer projectId, @NonNull String extProp) {
        List<FieldExtInfo> extInfos = this.findByProjectId(projectId);
        if (CollectionUtils.isNotEmpty(extInfos)) {
            // Exact match on extProp over the cached list; an empty list gives an unmodifiable
            // empty list.
            return extInfos.stream().filter(o -> Objects.equals(extProp, o.getExtProp())).toList();
        }
        return List.of();
    }

    /**
     * 查找项目下的扩展字段: 根据扩展属性获取(符合项目事件)
     * <p>
     * 优先使用相同事件下的，自定义属性记录;
     * 如果项目下(eventId 为 0)的，也都用上
     * </p>
     *
     * @param projectId 项目ID
     * @param eventId   项目事件ID(可空)
     * @param extProp   扩展属性
     * @return 列表
     */
    public List<FieldExtInfo> findByEventAndProp(@NonNull Integer projectId, @Nullable Integer eventId,
                                                 @NonNull String extProp) {
        List<FieldExtInfo> extInfos = this.findByProjectId(projectId);
        if (CollectionUtils.isNotEmpty(extInfos)) {
            Stream<FieldExtInfo> stream = extInfos.stream().filter(o -> Objects.equals(extProp, o.getExtProp()));
            // With an eventId, records for that event and project-wide records (eventId 0) are
            // kept and sorted by eventId ascending. For example, eventId 5 with records 5, 0, 5
            // yields 0, 5, 5.
            if (Objects.nonNull(eventId)) {
                return stream.filter(o -> o.getEventId().equals(eventId) || o.getEventId().equals(0))
                        .sorted(Comparator.comparing(FieldExtInfo::getEventId)).toList();

            }
            // Without an eventId, only project-wide records with eventId 0 are returned.
            return stream.filter(o -> o.getEventId().equals(0)).toList();
        }
        return List.of();
    }

    /**
     * 查找项目下的自定义字段
     *
     * @param projectId 项目ID
     * @return 字段扩展信息
     */
    public Map<String, Set<String>> extFieldsInProject(Integer projectId, FieldExtProp extProp) {
        // The enum constant's name is the stored extProp value compared against.
        List<FieldExtInfo> extInfos = this.findByProjectAndProp(projectId, extProp.name());
        if (CollectionUtils.isEmpty(extInfos)) {
            return Collections.emptyMap();
        }
        // Field names are grouped by domain and duplicates collapse in each set: (d1,f1), (d1,f1),
        // (d2,f2) gives {d1:[f1], d2:[f2]}.
        return extInfos.stream().collect(Collectors.groupingBy(FieldExtInfo::getDomainName,
                Collectors.mapping(FieldExtInfo::getFieldName, Collectors.toSet())));
    }

    /**
     * 查找项目下的字段选择项
     *
     * @param projectId 项目ID
     * @param extProp   扩展属性
     * @return 字段选择属性
     */
    public <T> Map<String, Map<String, T>> fieldExpItems(@NonNull Integer projectId, FieldExtProp extProp,
                                                         Class<T> tClass) {
        List<FieldExtInfo> extInfos = this.findByProjectAndProp(projectId, extProp.name());
        Map<String, Map<String, T>> items = new HashMap<>(16);
        for (FieldExtInfo info : extInfos) {
            // Records with blank extJson are skipped. Each remaining JSON is parsed into tClass
            // and keyed by domain, then field, so a later record with the same domain and field
            // replaces the earlier one.
            if (StringUtils.isNotBlank(info.getExtJson())) {
                T item = JsonUtil.parseObject(info.getExtJson(), tClass);
                items.computeIfAbsent(info.getDomainName(), k -> new HashMap<>(16))
                        .put(info.getFieldName(), item);
            }
        }
        return items;
    }

    /**
     * 查找项目下的排除院区
     *
     * @param projectId 项目ID
     * @return 字段选择属性
     */
    public Map<String, Map<String, ExcludeHospitals>> fieldExcludehosps(@NonNull Integer projectId) {
        // Fixes the property to excludehosp and the parsed type to ExcludeHospitals.
        return fieldExpItems(projectId, FieldExtProp.excludehosp, ExcludeHospitals.class);
    }

}
