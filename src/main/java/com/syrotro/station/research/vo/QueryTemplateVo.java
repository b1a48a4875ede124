/*
 * Wraps a stored QueryTemplate and pairs its raw queryJson text with a parsed Elasticsearch
 * SearchQuery. from copies the stored properties and then parses the query, so a template with
 * blank text cannot be wrapped. writeQuery serializes the current query back into queryJson and
 * must follow any change to query. queryJson is excluded from JSON output.
 */
package com.syrotro.station.research.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syrotro.station.research.model.QueryTemplate;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.search.dsl.SearchQuery;
import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.station.core.tool.utils.JsonUtil;

@Getter
@Setter
@JsonIgnoreProperties("queryJson")
public class QueryTemplateVo extends QueryTemplate {
    private static final long serialVersionUID = -2152086917239816184L;

    private SearchQuery query;

    public static QueryTemplateVo from(@NonNull QueryTemplate origin) {
        QueryTemplateVo configVo = new QueryTemplateVo();
        BeanUtils.copyProperties(origin, configVo);
        configVo.readQuery();
        return configVo;
    }

    public void readQuery() {
        String queryJson = this.getQueryJson();
        // A null, empty or whitespace-only queryJson fails with IllegalArgumentException.
        Assert.isTrue(StringUtils.isNotBlank(queryJson), "查询模版内容为空");
        this.query = JsonUtil.parseObject(queryJson, SearchQuery.class);
    }

    public void writeQuery() {
        // A null query stops here, so queryJson is never overwritten with serialized null.
        Assert.notNull(this.query, "查询模版内容为空");
        this.setQueryJson(JsonUtil.toJSONString(this.query));
    }
}
