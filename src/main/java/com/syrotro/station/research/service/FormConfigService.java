/*
 * Manages form configuration records keyed by project, event and form type, where a record may be
 * tied to a hospital, organization or region, or marked as a base config. findOne loads all
 * records for the project, event and form type and picks the best match by scope. upsert calls
 * findOne in strict mode to choose between inserting a new record and updating the matched one,
 * and it stamps a fresh version string either way. The service also acts as a dictionary supplier
 * for the code UI_FORM_ALL and offers paging and version lookup through FormConfigMapper.
 */
package com.syrotro.station.research.service;

import cn.hutool.core.util.NumberUtil;

import com.syrotro.station.research.mapper.FormConfigMapper;
import com.syrotro.station.research.model.FormConfig;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.dic.DicInfo;
import org.station.core.tool.dic.IDicSupplier;
import org.station.core.tool.dic.TreeDicItem;
import org.station.core.tool.utils.TimestampUtil;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Service
public class FormConfigService extends IntIdService<FormConfig> implements IDicSupplier {

    @Override
    public DicInfo exists(String code) {
        // Only UI_FORM_ALL is recognised and every other code yields null. The last argument is
        // the current epoch milliseconds, so it changes on every call.
        if (code.equals("UI_FORM_ALL")) {
            return new DicInfo(code, false, "NONE", String.valueOf(Instant.now().toEpochMilli()));
        }
        return null;
    }

    @Override
    public List<TreeDicItem> findByCodeAndLabel(@NonNull String code, String label, Integer size) {
        Integer projectId = null;
        // label is used as a project id only when it is an integer string such as "12"; otherwise
        // null is passed to the mapper. code and size are not used.
        if (StringUtils.isNotBlank(label) && NumberUtil.isInteger(label)) {
            projectId = Integer.valueOf(label);
        }
        return ((FormConfigMapper) this.mapper).selectDicItemsByProjectId(projectId);
    }

    /**
     * 获取高级查询配置项
     *
     * @param query  查询条件
     * @param strict 严格模式,机构/院区/院区有值且查询无结果时,直接返回空
     * @return 高级查询配置
     */
    public FormConfig findOne(FormConfig query, boolean strict) {
        // All three keys are required; a missing one throws NullPointerException with the given
        // message.
        Integer projectId = Objects.requireNonNull(query.getProjectId(), "项目ID为空");
        Integer eventId = Objects.requireNonNull(query.getEventId(), "项目事件ID为空");
        String formType = Objects.requireNonNull(query.getFormType(), "表单类型为空");

        FormConfig config = new FormConfig();
        config.setProjectId(projectId);
        config.setEventId(eventId);
        config.setFormType(formType);
        List<FormConfig> configs = this.select(config);
        // With no candidates for project, event and form type, null is returned whatever scope ids
        // the query carries.
        if (configs.isEmpty()) {
            return null;
        }

        Optional<FormConfig> item = Optional.empty();
        // Scopes are tried in order: hospital, then organization, then region, and each later
        // level only if nothing matched yet. In strict mode the first level whose id is set
        // decides: hospitalId 7 with no record for hospital 7 returns null without trying the
        // organization.
        if (query.hasHospitalId() || query.hasOrganizationId() || query.hasRegionId()) {
            // 选择默认是院区/医联体/集团本部
            Integer hospitalId;
            if (Objects.nonNull(hospitalId = query.getHospitalId())) {
                item = configs.stream().filter(o -> hospitalId.equals(o.getHospitalId())).findFirst();
                if (strict) {
                    return item.orElse(null);
                }
            }
            Integer orgId;
            if (item.isEmpty() && Objects.nonNull(orgId = query.getOrganizationId())) {
                item = configs.stream().filter(o -> orgId.equals(o.getOrganizationId())).findFirst();
                if (strict) {
                    return item.orElse(null);
                }
            }
            Integer regionId;
            if (item.isEmpty() && Objects.nonNull(regionId = query.getRegionId())) {
                item = configs.stream().filter(o -> regionId.equals(o.getRegionId())).findFirst();
                if (strict) {
                    return item.orElse(null);
                }
            }
        }
        // Without a scoped match, the first record whose baseConfig is true is used, else null.
        // The fallback search runs even when a scoped match exists, but its result is then
        // discarded.
        return item.orElse(configs.stream().filter(FormConfig::baseConfig).findFirst().orElse(null));
    }

    /**
     * 存在即修改,无该条记录即新增;
     *
     * @param data   数据
     * @param userId 用户ID
     * @return 新增的ID
     */
    public Integer upsert(@NonNull FormConfig data, String userId) {
        // formType is not checked here, but findOne below throws NullPointerException when it is
        // missing.
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getEventId(), "项目事件ID为空");
        String version = TimestampUtil.nowInReadable().toString();
        // Strict lookup means a record of a broader scope is never overwritten: data with
        // hospitalId 7 when only a region record exists leads to an insert. Data with no scope ids
        // updates the base config.
        FormConfig origin = this.findOne(data, true);
        if (Objects.isNull(origin)) {
            data.setVersion(version);
            data.setCreateUser(userId);
            final int ret = insertOne(data);
            Assert.isTrue(ret == 1, "新增数据失败");
            return data.getId();
        } else {
            // Only version, configJson and formType are copied onto the stored record; other
            // incoming fields such as scope ids are ignored.
            origin.setVersion(version);
            origin.setConfigJson(data.getConfigJson());
            origin.setFormType(data.getFormType());
            origin.setModifyUser(userId);
            final int ret = update(origin);
            Assert.isTrue(ret == 1, "修改数据失败");
            return origin.getId();
        }
    }

    /**
     * 根据ID查询版本
     *
     * @param id id
     * @return 字符串
     */
    public String versionById(Integer id) {
        return ((FormConfigMapper) this.mapper).versionById(id);
    }

    private Condition buildQuery(@NonNull FormConfig query) {
        Condition condition = new Condition(FormConfig.class);
        final Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (Objects.nonNull(query.getEventId())) {
            criteria.andEqualTo("eventId", query.getEventId());
        }
        if (Objects.nonNull(query.getRegionId())) {
            criteria.andEqualTo("regionId", query.getRegionId());
        }
        if (Objects.nonNull(query.getOrganizationId())) {
            criteria.andEqualTo("organizationId", query.getOrganizationId());
        }
        if (Objects.nonNull(query.getHospitalId())) {
            criteria.andEqualTo("hospitalId", query.getHospitalId());
        }
        if (Objects.nonNull(query.getFormType())) {
            criteria.andEqualTo("formType", query.getFormType());
        }
        return condition;
    }

    /**
     * 分页
     *
     * @param pageQuery 分页查询条件
     * @return 分页结果
     */
    public PageResult<FormConfig> pageList(@NonNull PageQuery<FormConfig> pageQuery) {
        FormConfig query = pageQuery.getOrDefaultQuery(FormConfig::new);
        Condition condition = buildQuery(query);
        // Newest records first by creation time.
        condition.orderBy("createTime").desc();
        return this.selectPage(condition, pageQuery);
    }
}
