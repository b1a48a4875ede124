/*
 * Maps a named custom patient-statistics export definition, per the table comment, to
 * research_custom_output_config, scoped by project and event. Its CustomOutputInfo is stored as
 * JSON text in configJson, parsed on the first getConfig into a transient cache, and written back
 * through setConfig, which updates the cache and the string together.
 */
package com.syrotro.station.research.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;
import com.syrotro.station.research.output.CustomOutputInfo;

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
@Table(name = "research_custom_output_config")
@TableComment("自定义患者统计导出")
public class CustomOutputConfig extends BaseDto {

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

    /**
     * eventId defaults to 0 here, whereas projectId defaults to -1.
     */
    @IsNotNull
    @Column
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("事件ID")
    @Getter
    @Setter
    private Integer eventId;

    @IsNotNull
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("配置名称")
    @Getter
    @Setter
    private String name;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 2000)
    @ColumnComment("备注说明")
    @Getter
    @Setter
    private String remark;

    /**
     * Hidden from JSON output; callers see the parsed config through getConfig instead.
     */
    @JsonIgnore
    @Column
    @ColumnType(value = MySqlTypeConstant.TEXT)
    @ColumnComment("配置Json字符串")
    @Getter
    @Setter
    private String configJson;

    @Transient
    private transient CustomOutputInfo config;

    /**
     * Parses only when the cache is empty and configJson is non-empty. Once cached, the object is
     * returned as is, even if configJson is later replaced through its setter.
     */
    public CustomOutputInfo getConfig() {
        if (null == this.config && StringUtils.isNotEmpty(this.configJson)) {
            this.config = JsonUtil.parseObject(this.configJson, CustomOutputInfo.class);
        }
        return this.config;
    }

    /**
     * Returns this for chaining; a null config sets configJson to an empty string, so getConfig
     * then yields null.
     */
    public CustomOutputConfig setConfig(CustomOutputInfo config) {
        this.config = config;
        this.configJson = config != null ? JsonUtil.toJSONString(config) : "";
        return this;
    }

}
