/*
 * Wraps a stored chart statistics config and exposes its statJson as a generic map in statConfig.
 * Only the ES_SOURCE_TYPE source type is handled: reading parses statJson into EsStatConfig and
 * turns it into a map, and writing converts the map back, validates it and stores the JSON. Any
 * other source type throws IllegalArgumentException on both paths. statAsEsType() gives a typed
 * view that is parsed fresh from statJson each call. optionJson, statJson and searchJson are left
 * out of this object's JSON.
 */
package com.syrotro.station.research.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syrotro.station.research.model.ChartStatConfig;

import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.chart.EsStatConfig;
import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.station.core.tool.utils.JsonUtil;

/**
 * ChartStatConfigVo 对象
 */

@Setter
@Getter
@JsonIgnoreProperties({"optionJson", "statJson", "searchJson"})
public class ChartStatConfigVo extends ChartStatConfig {

    private static final long serialVersionUID = -1628198640302513195L;

    /**
     * 统计配置内容对象
     */
    private Map<String, Object> statConfig;

    public static ChartStatConfigVo from(@NonNull ChartStatConfig source) {
        ChartStatConfigVo configVo = new ChartStatConfigVo();
        // Properties are copied first because readAll reads statJson and sourceType from the copy.
        // A blank statJson or a non-ES source therefore makes from() throw.
        BeanUtils.copyProperties(source, configVo);
        configVo.readAll();
        return configVo;
    }

    public void readAll() {
        this.readStatConfig();
    }

    public void writeAll() {
        this.writeStatJson();
    }

    // ===========================================================================================================================
    //  读取 StatJson
    // ===========================================================================================================================

    public void readStatConfig() {
        String statJson = this.getStatJson();
        Short sourceType = this.getSourceType();

        Assert.isTrue(StringUtils.isNotBlank(statJson), "统计配置参数为空");
        // Going through EsStatConfig before the map means only what that class reads and writes
        // ends up in statConfig.
        if (Objects.equals(ES_SOURCE_TYPE, sourceType)) {
            EsStatConfig esStatConfig = JsonUtil.parseObject(statJson, EsStatConfig.class);
            this.statConfig = JsonUtil.convertToMap(esStatConfig);
        } else {
            throw new IllegalArgumentException("不支持的图表统计参数");
        }
    }

    // This reads statJson, not statConfig, so map edits not yet written by writeStatJson are not
    // reflected.
    public EsStatConfig statAsEsType() {
        String statJson = this.getStatJson();
        Short sourceType = this.getSourceType();

        Assert.isTrue(StringUtils.isNotBlank(statJson), "统计配置参数为空");
        // Unlike readStatConfig, a wrong source type fails here through Assert with
        // IllegalArgumentException and a different message.
        Assert.isTrue(Objects.equals(ES_SOURCE_TYPE, sourceType), "统计数据源类型不一致");
        return JsonUtil.parseObject(statJson, EsStatConfig.class);
    }

    // ===========================================================================================================================
    //  写入 StatJson
    // ===========================================================================================================================

    public void writeStatJson() {
        Short sourceType = this.getSourceType();
        Assert.notNull(this.statConfig, "统计图表参数配置为空");

        if (Objects.equals(ES_SOURCE_TYPE, sourceType)) {
            EsStatConfig esStatConfig = JsonUtil.convertValue(this.statConfig, EsStatConfig.class);
            // Validation runs before setStatJson, so a config that fails validate() leaves the
            // stored statJson unchanged.
            esStatConfig.validate();
            this.setStatJson(JsonUtil.toJSONString(esStatConfig));
        } else {
            throw new IllegalArgumentException("不支持的图表统计参数");
        }
    }

}
