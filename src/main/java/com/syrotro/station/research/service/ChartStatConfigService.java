/*
 * Stores and queries per-project chart configurations, converting single records to
 * ChartStatConfigVo. Lookups by id or by project and chart code throw an IllegalArgumentException
 * from Spring's Assert when nothing matches. create and modify check required fields, call
 * writeAll on the VO and store an MD5 hex digest of a non-blank postProcess with it. List and page
 * queries share buildQuery, which keeps only NORMAL rows, leaves out the statJson, transform and
 * postProcess columns and sorts by position then id, both descending.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.ChartStatConfig;
import com.syrotro.station.research.vo.ChartStatConfigVo;

import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

/**
 * 项目图表配置Service.
 *
 */
@Service
public class ChartStatConfigService extends IntIdService<ChartStatConfig> {

    /**
     * 根据ID查询项目图表配置数据.
     *
     * @param configId id
     * @return ChartStatConfigVo
     */
    public ChartStatConfigVo findById(@NonNull Integer configId) {
        ChartStatConfig config = this.get(configId);
        Assert.notNull(config, "配置信息为空");
        return ChartStatConfigVo.from(config);
    }

    /**
     * 根据projectId, 图表编码查询项目图表配置数据.
     *
     * @param projectId 项目id
     * @param statCode 图表编码
     * @return ChartStatConfigVo
     */
    public ChartStatConfigVo findByStatCode(Integer projectId, String statCode) {
        ChartStatConfig query = new ChartStatConfig();
        query.setProjectId(projectId);
        query.setStatCode(statCode);
        // If several rows match the project and code, only the first one returned is used; an
        // empty list falls through to the assertion below.
        List<ChartStatConfig> configs = this.select(query);
        ChartStatConfig config =
                configs.isEmpty() ? null : configs.get(0);
        // The message appends project id and code with no separator, e.g. project 5 and code
        // "temp" give "配置信息为空5temp".
        Assert.notNull(config, "配置信息为空" + projectId + statCode);
        return ChartStatConfigVo.from(config);
    }

    /**
     * 查询项目下图表配置.
     *
     * @param projectId 项目ID
     * @return 图表配置集合
     */
    public List<ChartStatConfig> selectByProject(Integer projectId) {
        ChartStatConfig query = new ChartStatConfig();
        query.setProjectId(projectId);
        Condition condition = this.buildQuery(query);
        // Runs the condition straight on the mapper, so the returned rows lack the columns that
        // buildQuery excludes.
        return mapper.selectByExample(condition);
    }

    /**
     * 新增项目图表配置信息.
     *
     * @param data 数据
     * @param userId 操作用户
     */
    public Integer create(@NonNull ChartStatConfigVo data, String userId) {
        Assert.notNull(data.getProjectId(),"项目ID为空");
        Assert.notNull(data.getName(),"图表名称为空");
        Assert.notNull(data.getSourceType(),"图表统计源类型为空");
        // writeAll runs before the digest step, so the digest is taken from postProcess as it
        // stands after that call.
        data.writeAll();
        // When postProcess is blank no digest is computed, and postProcessMd5 keeps whatever value
        // the VO already carried.
        if (StringUtils.isNotBlank(data.getPostProcess())){
            data.setPostProcessMd5(DigestUtils.md5Hex(data.getPostProcess()));
        }
        data.setCreateUser(userId);
        int ret = this.insertOne(data);
        // Exactly one inserted row is required; the id returned is read from data after the
        // insert.
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 修改项目图表配置信息.
     *
     * @param data 数据
     * @param userId 操作用户
     */
    public void modify(ChartStatConfigVo data, String userId) {
        Assert.notNull(data.getId(),"记录ID为空");
        Assert.notNull(data.getProjectId(),"项目ID为空");
        Assert.notNull(data.getName(),"图表名称为空");
        Assert.notNull(data.getSourceType(),"图表统计源类型为空");
        data.writeAll();
        if (StringUtils.isNotBlank(data.getPostProcess())){
            data.setPostProcessMd5(DigestUtils.md5Hex(data.getPostProcess()));
        }
        data.setModifyUser(userId);
        int ret = this.update(data);
        // A row count other than one aborts with an IllegalArgumentException.
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 构建查询条件.
     *
     * @param query 条件
     * @return Condition
     */
    private Condition buildQuery(@NonNull ChartStatConfig query) {
        Condition condition = new Condition(ChartStatConfig.class);
        // List and page results therefore carry these fields unset; findById reads through get
        // instead and is not affected.
        condition.excludeProperties("statJson", "transform", "postProcess");
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (Objects.nonNull(query.getProjectId())) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        // Name and statCode are substring matches, e.g. name "温度" becomes the pattern "%温度%";
        // projectId and groupCode must match exactly.
        if (StringUtils.isNotBlank(query.getName())) {
            criteria.andLike("name", "%" + query.getName() + "%");
        }
        if (StringUtils.isNotBlank(query.getStatCode())) {
            criteria.andLike("statCode", "%" + query.getStatCode() + "%");
        }
        if (StringUtils.isNotBlank(query.getGroupCode())) {
            criteria.andEqualTo("groupCode", query.getGroupCode());
        }
        // Higher position values come first, and ties put larger ids first.
        condition.orderBy("position").desc();
        condition.orderBy("id").desc();
        return condition;
    }

    /**
     * 分页查询项目图表配置信息.
     *
     * @param pageQuery 查询参数
     * @return 分页结果集
     */
    public PageResult<ChartStatConfig> pageList(
            PageQuery<ChartStatConfig> pageQuery) {
        // A ChartStatConfig constructor is the fallback query, and with no fields set it leaves
        // only the status filter and the ordering.
        ChartStatConfig query = pageQuery.getOrDefaultQuery(ChartStatConfig::new);
        Condition condition = this.buildQuery(query);
        return this.selectPage(condition, pageQuery);
    }

    /**
     * 切换公共可见状态.
     *
     * @param id 记录id
     * @param userId 更新用户
     */
    public void toggleCommunal(Integer id, String userId){
        ChartStatConfig config = this.get(id);
        Assert.notNull(config, "数据不存在");
        ChartStatConfig entity = new ChartStatConfig();
        entity.setId(id);
        // Writes the negated flag on a fresh entity holding only id, communal and modifyUser, so
        // the other fields of the loaded row are not copied back.
        entity.setCommunal(!config.getCommunal());
        entity.setModifyUser(userId);
        int ret = this.update(entity);
        Assert.isTrue(ret == 1, "数据更新失败");
    }
}
