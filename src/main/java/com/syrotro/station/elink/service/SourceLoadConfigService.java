/*
 * Stores source load configurations keyed by disease type and serves as the LoadConfigFactory,
 * turning a stored record into a LoadConfig through SourceLoadConfigVo. Create and modify validate
 * the input, look for an existing record with the same type through findOneByType, call
 * writeConfig before persisting, and assert that exactly one row changed. The two listing methods
 * return only rows whose status equals IBaseDto.NORMAL, either as full VOs or as name and type
 * pairs.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.model.SourceLoadConfig;
import com.syrotro.station.elink.vo.SourceLoadConfigVo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.easyloader.mysql.load.LoadConfig;
import org.easyloader.mysql.load.LoadConfigFactory;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.LabelValue;

import tk.mybatis.mapper.entity.Condition;

/**
 * 数据源加载配置
 *
 */
@Service
public class SourceLoadConfigService extends IntIdService<SourceLoadConfig> implements LoadConfigFactory {

    /**
     * 根据加载类型，获取加载配置
     *
     * @param type 疾病类型
     * @return 加载配置
     */
    @Override
    public LoadConfig instantByType(String type) {
        // findOneByType returns the first matching row or null, so a missing type makes the assert
        // throw with the requested type in its message.
        SourceLoadConfig item = findOneByType(type);
        Assert.notNull(item, "数据加载配置[" + type + "]不存在，请先配置");
        // The stored entity is wrapped in the VO, and the VO's getConfig supplies the LoadConfig
        // that is returned.
        return SourceLoadConfigVo.from(item).getConfig();
    }

    /**
     * 根据疾病类型获取加载配置项
     *
     * @param type 疾病类型
     * @return 单条记录
     */
    public SourceLoadConfig findOneByType(String type) {
        // select is given an example entity that carries the type, so rows are matched on its
        // diseaseType.
        SourceLoadConfig query = new SourceLoadConfig();
        query.setDiseaseType(type);
        List<SourceLoadConfig> items = select(query);
        // When several rows share a type the first returned row wins; a null or empty result gives
        // null.
        return CollectionUtils.isEmpty(items) ? null : items.get(0);
    }

    /**
     * 创建字段配置项
     *
     * @param data   配置项
     * @param userId 创建人
     * @return 记录ID
     */
    public Integer create(@NonNull SourceLoadConfigVo data, String userId) {
        Assert.notNull(data.getConfig(), "字段表配置为空");
        Assert.notNull(data.getDiseaseType(), "数据源类型为空");
        // The lookup runs before the insert, so a second configuration for an existing type is
        // rejected.
        Assert.isNull(findOneByType(data.getDiseaseType()), "相同type的加载配置已存在");

        // writeConfig is called before insertOne so whatever it prepares from the config is in
        // place when the row is written.
        data.writeConfig();
        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        // Returns the id held by data after insertOne.
        return data.getId();
    }

    /**
     * 修改字段配置项
     *
     * @param data   配置项
     * @param userId 修改人
     */
    public void modify(@NonNull SourceLoadConfigVo data, String userId) {
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getDiseaseType(), "数据源类型为空");
        Assert.notNull(data.getConfig(), "字段表配置为空");
        SourceLoadConfig existing = findOneByType(data.getDiseaseType());
        // The assert passes when no record has this type, when the record with this type is the
        // one being edited, or when no record exists under the given id.
        Assert.isTrue(existing == null || data.getId().equals(existing.getId()) || get(data.getId()) == null,
                "相同type的加载配置已存在");

        data.writeConfig();
        data.setModifyUser(userId);
        // An update that touches no row, for example an unknown id, fails the assert below.
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 获取所有字段配置项列表
     *
     * @return 列表
     */
    public List<SourceLoadConfigVo> getAll() {
        Condition condition = new Condition(SourceLoadConfig.class);
        condition.and().andEqualTo("status", IBaseDto.NORMAL);

        // Any row whose status is not NORMAL is left out of the result.
        List<SourceLoadConfig> items = selectList(condition);
        List<SourceLoadConfigVo> all = new ArrayList<>();
        if (!items.isEmpty()) {
            for (SourceLoadConfig item : items) {
                all.add(SourceLoadConfigVo.from(item));
            }
        }
        return all;
    }

    /**
     * 获取所有数据源配置，作为字典返回
     *
     * @return 字典列表[label, value]
     */
    public List<LabelValue> getAsDict() {
        Condition condition = new Condition(SourceLoadConfig.class);
        condition.and().andEqualTo("status", IBaseDto.NORMAL);
        // The configJson column is left out of the select because the dictionary only uses name
        // and diseaseType.
        condition.excludeProperties("configJson");
        List<SourceLoadConfig> items = selectList(condition);
        List<LabelValue> all = new ArrayList<>();
        if (!items.isEmpty()) {
            for (SourceLoadConfig item : items) {
                // The label is the configuration name and the value is its diseaseType.
                all.add(new LabelValue(item.getName(), item.getDiseaseType()));
            }
        }
        return all;
    }
}
