/*
 * Maps a stored search configuration, keyed by project and config code, to research_custom_column,
 * with a composite index on project_id and config_code. The SearchConfig lives as JSON in
 * configJson and is parsed lazily into a transient cache. setConfig writes both, and mergeConfig
 * overlays another row's customs and searchIndexList onto this one and re-serializes the result.
 */
package com.syrotro.station.research.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;
import org.station.core.tool.utils.JsonUtil;

@Entity
@Table(name = "research_custom_column")
public class CustomColumn extends BaseDto {

    private static final long serialVersionUID = 1L;

    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    @Getter
    @Setter
    private Integer projectId;

    @IsNotNull
    @Column
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    @Getter
    @Setter
    private Integer eventId;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @ColumnComment("配置对应的searchConfig编码")
    @DefaultValue("search_config")
    @Index(value = "project_code", columns = {"project_id", "config_code"})
    @Getter
    @Setter
    private String configCode;

    @Column
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment("配置json字符串")
    @Getter
    @Setter
    @JsonIgnore
    private String configJson;

    /**
     * Transient cache of configJson; neither serialized nor mapped to a column.
     */
    @Transient
    private transient SearchConfig config;

    /**
     * Parses configJson once while the cache is null; a null or empty string gives null on each
     * call.
     */
    public SearchConfig getConfig() {
        if (null == this.config && StringUtils.isNotEmpty(this.configJson)) {
            this.config = JsonUtil.parseObject(this.configJson, SearchConfig.class);
        }
        return this.config;
    }

    /**
     * A null config is stored as an empty string, so a following getConfig returns null rather
     * than parsing an empty object.
     */
    public void setConfig(SearchConfig config) {
        this.config = config;
        this.configJson = config != null ? JsonUtil.toJSONString(config) : "";
    }

    /**
     * 合并两个配置 customs/searchIndexList
     */
    public void mergeConfig(CustomColumn customColumn) {
        // Both rows must yield a non-null config, since self and target are dereferenced without
        // checks. Each list is replaced whole, not merged element by element: with self customs
        // [a], target customs null and target searchIndexList [x], the result keeps customs [a]
        // and gets searchIndexList [x].
        SearchConfig self = this.getConfig();
        SearchConfig target = customColumn.getConfig();

        if (target.getCustoms() != null) {
            self.setCustoms(target.getCustoms());
        }
        if (target.getSearchIndexList() != null) {
            self.setSearchIndexList(target.getSearchIndexList());
        }
        // getConfig returned the cached object, so self was changed in place. This call
        // re-serializes it so configJson, the persisted column, reflects the merge.
        this.setConfig(self);
    }
}
