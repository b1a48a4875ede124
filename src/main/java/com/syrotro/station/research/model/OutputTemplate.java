/*
 * Stores an export template for a project and event in research_output_template. Its settings are
 * kept in a JSON text column and exposed as a CustomOutputTemplate object. The JSON column is
 * hidden from Jackson output. The getter builds the object from the JSON lazily on first read, and
 * the setter writes both forms, so they stay in step when changed through setTemplate.
 */
package com.syrotro.station.research.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;
import com.syrotro.station.research.output.CustomOutputTemplate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;
import org.station.core.tool.utils.JsonUtil;

/**
 * 导出模板
 */
@Getter
@Setter
@Entity
@Table(name = "research_output_template")
public class OutputTemplate extends BaseDto {

    private static final long serialVersionUID = 1L;

    /**
     * 项目ID
     */
    @Column
    @IsNotNull
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;

    /**
     * 事件ID
     */
    @IsNotNull
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    private Integer eventId;

    /**
     * 模版名称
     */
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("模版名称")
    @Column(name = "`name`")
    private String name;

    /**
     * 备注说明
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("备注说明")
    private String remark;

    /**
     * 配置json字符串
     */
    @Column
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("配置json字符串")
    @JsonIgnore
    private String configJson;

    /**
     * 模板配置对象
     */
    @Transient
    private transient CustomOutputTemplate template;

    public CustomOutputTemplate getTemplate() {
        // Parses only while no object is cached and the JSON is non-empty; a null or empty
        // configJson returns null. The parsed object is then cached, so later edits made to
        // configJson alone are not seen by this getter.
        if (template == null && StringUtils.isNotEmpty(configJson)) {
            template = JsonUtil.parseObject(configJson, CustomOutputTemplate.class);
        }
        return template;
    }

    public void setTemplate(CustomOutputTemplate template) {
        this.template = template;
        // A null template stores an empty string rather than null, which getTemplate then reads
        // back as null.
        this.configJson = template != null ? JsonUtil.toJSONString(template) : "";
    }

}
