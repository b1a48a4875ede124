/*
 * Stores one JSON parameter set per project and code, keeping the JSON text in content and a
 * lazily parsed map in param. getParam parses content once and caches the result, and setParam
 * replaces the map and rewrites content. The map field is neither persisted nor Java-serialised.
 */
package com.syrotro.station.metadata.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Map;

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
@Table(name = "metadata_project_param")
public class ProjectParam extends BaseDto {
    private static final long serialVersionUID = 1L;

    /**
     * The composite project_code index declared here covers project_id and code, for finding one
     * parameter by project and code.
     */
    @Column @IsNotNull
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("项目ID") @Index(value = "project_code", columns = {"project_id", "code"})
    @Getter @Setter private Integer projectId;

    @Column(name = "`code`") @IsNotNull
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("参数编码")
    @Getter @Setter private String code;

    /**
     * Raw JSON text; left out of JSON output, where the getParam map appears instead.
     */
    @JsonIgnore
    @Column(name = "`content`") @IsNotNull
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @ColumnComment("参数配置json字符串")
    @Getter @Setter private String content;

    @Transient
    private transient Map<String, Object> param;
    /**
     * Parses content only when no map is cached; empty or null content returns null and caches
     * nothing. Later changes through setContent do not refresh a map already cached.
     */
    public Map<String, Object> getParam() {
        if (param == null && StringUtils.isNotEmpty(content)) {
            param = JsonUtil.readValueToMap(content);
        }
        return this.param;
    }

    /**
     * Replaces the map and re-serialises it into content; a null map stores "{}", which a later
     * getParam parses again. Returns this for chaining.
     */
    public ProjectParam setParam(Map<String, Object> param) {
        this.param = param;
        this.content = param != null ? JsonUtil.toJSONString(param) : "{}";
        return this;
    }
}
