/*
 * Maps one chart statistics definition to the research_chart_stat_config table. Each column is
 * declared twice: once by JPA @Column definitions and once by actable annotations for type,
 * default, index and comment. Two JSON text columns are exposed two ways: optionJson and
 * searchJson as raw strings hidden from JSON output, and chartOption and searchConfig as transient
 * objects parsed from them on first read and cached on the instance. The object setters write both
 * the cache and the string, so a value set through them is what gets persisted.
 */
package com.syrotro.station.research.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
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
@Table(name = "research_chart_stat_config")
public class ChartStatConfig extends BaseDto {

    private static final long serialVersionUID = -7290339692708054744L;

    /**
     * Codes for sourceType; the column default of 1 equals ES_SOURCE_TYPE.
     */
    public static final Short ES_SOURCE_TYPE = 1;
    public static final Short MYSQL_SOURCE_TYPE = 2;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    @Getter
    @Setter
    private Integer projectId;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '图表名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("图表名称")
    @Getter
    @Setter
    private String name;

    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '备注说明'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("备注说明")
    @Getter
    @Setter
    private String remark;

    @Column(nullable = false, columnDefinition = "tinyint DEFAULT '0' COMMENT '默认显示的公共图表'")
    @ColumnType(MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("默认显示的公共图表")
    @Getter
    @Setter
    private Boolean communal;

    @Column(columnDefinition = "VARCHAR(100) NOT NULL DEFAULT 'simple' COMMENT '图表类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @DefaultValue("simple")
    @ColumnComment("图表类型")
    @Getter
    @Setter
    private String chartType;

    @Column(columnDefinition = "VARCHAR(100) NOT NULL DEFAULT 'MH' COMMENT '图表分组'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @DefaultValue("MH")
    @ColumnComment("图表分组")
    @Getter
    @Setter
    private String groupCode;

    @Column(columnDefinition = "VARCHAR(63) NOT NULL DEFAULT '' COMMENT '唯一编码'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("")
    @ColumnComment("唯一编码")
    @Getter
    @Setter
    @Index
    private String statCode;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '1' COMMENT '图表的数据源类型'")
    @ColumnType(MySqlTypeConstant.TINYINT)
    @DefaultValue("1")
    @ColumnComment("图表的数据源类型")
    @Getter
    @Setter
    private Short sourceType;

    /**
     * Charts are listed in descending position order. The default is 1.
     */
    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("1")
    @ColumnComment("排序位置-从小到大排列")
    @Getter
    @Setter
    private Integer position;

    @Column(nullable = false, columnDefinition = "TEXT NOT NULL COMMENT '图表的option参数配置'")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("图表的option参数配置")
    @Getter
    @Setter
    @JsonIgnore
    private String optionJson;

    @Transient
    private transient Map<String, Object> chartOption;

    /**
     * Parses optionJson only while the cache is null and the string is non-empty. A null or empty
     * optionJson yields null and is checked again on every call, while a parsed map is reused as
     * is, even after a later setOptionJson.
     */
    public Map<String, Object> getChartOption() {
        if (null == this.chartOption && StringUtils.isNotEmpty(this.optionJson)) {
            this.chartOption = JsonUtil.readValueToMap(this.optionJson);
        }
        return this.chartOption;
    }

    /**
     * Sets the map, re-serializes it into optionJson and returns this for chaining. Null stores
     * "{}" rather than null, and since "{}" is non-empty, the next getChartOption parses it
     * instead of returning null.
     */
    public ChartStatConfig setChartOption(Map<String, Object> chartOption) {
        this.chartOption = chartOption;
        this.optionJson = chartOption != null ? JsonUtil.toJSONString(chartOption) : "{}";
        return this;
    }

    @Column(nullable = false, columnDefinition = "TEXT NOT NULL COMMENT '统计配置'")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("统计配置")
    @Getter
    @Setter
    private String statJson;

    @Column(columnDefinition = "TEXT COMMENT '数据转换脚本'")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("数据转换脚本")
    @Getter
    @Setter
    private String transform;

    @Column
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("数据查询配置")
    @Getter
    @Setter
    @JsonIgnore
    private String searchJson;

    /**
     * Parsed cache of searchJson, kept out of serialization and column mapping like chartOption.
     */
    @Transient
    private transient SearchConfig searchConfig;

    /**
     * Same lazy parse as getChartOption: reads searchJson into a SearchConfig once, and returns
     * null while searchJson is null or empty.
     */
    public SearchConfig getSearchConfig() {
        if (null == this.searchConfig && StringUtils.isNotEmpty(this.searchJson)) {
            this.searchConfig = JsonUtil.parseObject(this.searchJson, SearchConfig.class);
        }
        return this.searchConfig;
    }

    /**
     * Keeps searchConfig and searchJson in step; a null config is stored as "{}".
     */
    public ChartStatConfig setSearchConfig(SearchConfig searchConfig) {
        this.searchConfig = searchConfig;
        this.searchJson = searchConfig != null ? JsonUtil.toJSONString(searchConfig) : "{}";
        return this;
    }

    @Column
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("图表后处理脚本")
    @Getter
    @Setter
    private String postProcess;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("图表后处理脚本md5值")
    @Getter
    @Setter
    private String postProcessMd5;

}
