/*
 * Create, modify and paged search for CommonScript rows, built on IntIdService. create and modify
 * share the same required-field checks, and create also refuses a second row for the same
 * scriptId; failures surface as IllegalArgumentException from Spring's Assert. pageList turns an
 * optional probe object into a filtered condition that always restricts to normal-status rows and
 * lists the newest first.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.model.CommonScript;

import java.util.List;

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
public class CommonScriptService extends IntIdService<CommonScript> {

    public Integer create(@NonNull CommonScript data, String userId) {
        Assert.notNull(data.getScriptId(), "脚本关系未绑定");
        Assert.notNull(data.getScriptType(), "脚本类型未空");
        Integer scriptId = data.getScriptId();
        // checkExists matches on scriptId alone, with no status filter, so an existing row of any
        // status blocks creating another for that script.
        Assert.isNull(checkExists(scriptId), "相同脚本的模版已存在，请勿重复创建");
        data.setCreateUser(userId);
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        // The id is read back from data after insertOne, and the insert must report exactly one
        // affected row.
        return data.getId();
    }

    private CommonScript checkExists(Integer scriptId) {
        CommonScript query = new CommonScript();
        query.setScriptId(scriptId);
        List<CommonScript> scriptList = selectList(query);
        return scriptList.isEmpty() ? null : scriptList.get(0);
    }

    /**
     * Unlike create, modify does no duplicate check on scriptId.
     */
    public void modify(@NonNull CommonScript data, String userId) {
        Assert.notNull(data.getScriptId(), "脚本关系未绑定");
        Assert.notNull(data.getScriptType(), "脚本类型未空");
        data.setModifyUser(userId);
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    private Condition buildQuery(@NonNull CommonScript query) {
        Condition condition = new Condition(CommonScript.class);
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (StringUtils.isNotEmpty(query.getDiseaseType())) {
            criteria.andEqualTo("diseaseType", query.getDiseaseType());
        }
        if (StringUtils.isNotEmpty(query.getScriptType())) {
            criteria.andEqualTo("scriptType", query.getScriptType());
        }
        // uniqueName uses isNotBlank while the other filters use isNotEmpty, so a whitespace-only
        // unique name is ignored but a whitespace-only disease type still filters.
        if (StringUtils.isNotBlank(query.getUniqueName())) {
            criteria.andEqualTo("uniqueName", query.getUniqueName());
        }
        if (StringUtils.isNotEmpty(query.getScriptDesc())) {
            // This is a substring match: a description of "abc" becomes LIKE '%abc%'.
            criteria.andLike("scriptDesc", "%" + query.getScriptDesc() + "%");
        }
        return condition;
    }

    public PageResult<CommonScript> pageList(@NonNull PageQuery<CommonScript> pageQuery) {
        CommonScript query = pageQuery.getOrDefaultQuery(CommonScript::new);
        Condition condition = buildQuery(query);
        condition.orderBy("createTime").desc();
        return selectPage(condition, pageQuery);
    }
}
