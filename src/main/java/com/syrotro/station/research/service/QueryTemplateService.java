/*
 * Stores and lists saved query templates for each project. create checks a template and stores it
 * for a user. recentTemplates returns the newest normal templates of one query type that the user
 * created or that are flagged as system templates.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.model.QueryTemplate;
import com.syrotro.station.research.vo.QueryTemplateVo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.RowBounds;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;

import tk.mybatis.mapper.entity.Condition;

/**
 * 查询记录模板表(QueryTemplate)表服务实现类
 *
 */
@Service
public class QueryTemplateService extends IntIdService<QueryTemplate> {

    public Integer create(@NonNull QueryTemplateVo data, String userId) {
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.isTrue(StringUtils.isNotBlank(data.getName()), "名称为空");
        // writeQuery runs before the insert so the stored row holds its query content; the new id
        // is read back from data afterwards.
        data.writeQuery();
        data.setCreateUser(userId);
        int ret = this.insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 最近的使用
     */
    public List<QueryTemplateVo> recentTemplates(Integer projectId, String queryType, String userId, Integer limit) {
        // A null limit, or any limit of 1 or less, falls back to 20, so a limit of 1 still returns
        // up to 20 rows.
        limit = limit != null && limit > 1 ? limit : 20;
        Condition condition = new Condition(QueryTemplate.class);
        condition.createCriteria()
                .andEqualTo("projectId", projectId)
                .andEqualTo("queryType", queryType)
                .andEqualTo("status", IBaseDto.NORMAL);
        // 当前用户产生的模板 或者 系统模板
        condition.and().andEqualTo("createUser", userId).orEqualTo("systemd", 1);

        condition.orderBy("createTime").desc();
        // An offset of 0 with the limit takes the newest rows first.
        List<QueryTemplate> histories = mapper.selectByExampleAndRowBounds(condition, new RowBounds(0, limit));
        if (CollectionUtils.isEmpty(histories)) {
            return new ArrayList<>();
        } else {
            return histories.stream().map(QueryTemplateVo::from).collect(Collectors.toList());
        }
    }
}
