/*
 * Manages notices and per-user read tracking. Create and modify check title and content before
 * writing through the inherited insertOne and update. pageList filters live notices by scope,
 * optional project and title, newest first. The mapper-backed methods count unread notices, record
 * that a user read a notice, and page notices for one user.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.mapper.SysNoticeMapper;
import com.syrotro.station.main.common.model.SysNotice;
import com.syrotro.station.main.common.model.SysNoticeReadLog;
import com.syrotro.station.main.common.vo.SysNoticeVo;

import java.util.Objects;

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

@Service
public class SysNoticeService extends IntIdService<SysNotice> {

    /**
     * 添加记录
     * @param data
     * @return
     */
    @Override
    public Integer create(@NonNull SysNotice data, String userId) {
        // Spring's Assert throws IllegalArgumentException with the given message, so an empty
        // title or content stops the call before anything is written.
        Assert.isTrue(StringUtils.isNotEmpty(data.getTitle()), "标题为空");
        Assert.isTrue(StringUtils.isNotEmpty(data.getContent()), "内容为空");
        data.setCreateUser(userId);
        int ret = insertOne(data);
        // Any affected-row count other than 1 becomes an exception; on success the id that data
        // carries after insertOne is returned.
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 修改记录
     * @param data
     */
    @Override
    public void modify(@NonNull SysNotice data, String userId) {
        // The update is keyed by id, so a missing id is rejected before the field checks; the
        // caller is then stamped as modify user.
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.isTrue(StringUtils.isNotEmpty(data.getTitle()), "标题为空");
        Assert.isTrue(StringUtils.isNotEmpty(data.getContent()), "内容为空");
        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 根据条件创建查询
     * @param query
     * @return
     */
    private Condition buildQuery(@NonNull SysNotice query) {
        // 根据条件构建查询
        Condition condition = new Condition(SysNotice.class);
        Example.Criteria criteria = condition.createCriteria();
        // 不查询已删除记录
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        // scopeId is always matched, while projectId and title below are added only when present.
        criteria.andEqualTo("scopeId", query.getScopeId());
        if (query.getProjectId() != null) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        // The title is wrapped for a substring match, e.g. "fee" becomes "%fee%".
        if (StringUtils.isNotEmpty(query.getTitle()))
            criteria.andLike("title", "%" + query.getTitle() + "%");
        return condition;
    }

    /**
     * 分页查询列表
     * @param pageQuery
     * @return
     */
    public PageResult<SysNotice> pageList(@NonNull PageQuery<SysNotice> pageQuery) {
        // When no query object is sent, an empty SysNotice is used, so only the status and scope
        // filters apply.
        SysNotice query = pageQuery.getOrDefaultQuery(SysNotice::new);
        // 查询条件
        Condition condition = buildQuery(query);
        // 排序方式
        condition.orderBy("createTime").desc();
        // 查询分页
        return this.selectPage(condition, pageQuery);
    }

    public Integer countUnread(Integer projectId, Integer scopeId, String userId){
        // The inherited mapper is cast to SysNoticeMapper to reach its custom unread-count query.
        return ((SysNoticeMapper) mapper).countUnread(projectId, scopeId, userId);
    }

    public Integer readNotice(Integer noticeId, String userId){
        // The existing read log is looked up first so a repeated read inserts no second row; the
        // first read returns the insert's row count, later reads return 1.
        SysNoticeReadLog entity = ((SysNoticeMapper) mapper).findReadLog(noticeId, userId);
        if (Objects.isNull(entity)) {
            // 记录阅读
            return ((SysNoticeMapper) mapper).insertReadLog(noticeId, userId);
        }
        return 1;
    }

    public PageResult<SysNoticeVo> userPageList(PageQuery<SysNoticeVo> pageQuery, String userId) {
        SysNoticeVo query = pageQuery.getQuery();
        // The mapper's per-user query runs inside selectPageWithSelector, taking project, scope
        // and title from the query plus the given user id.
        return this.selectPageWithSelector(
                pageQuery,
                () -> ((SysNoticeMapper) mapper).selectByUser(query.getProjectId(), query.getScopeId() ,userId, query.getTitle())
        );
    }
}
