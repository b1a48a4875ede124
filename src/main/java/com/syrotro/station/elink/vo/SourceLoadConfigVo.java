/*
 * Wraps a source load configuration with its JSON text parsed into a LoadConfig object. The from
 * method copies a record and parses it, and writeConfig serializes the object back. The raw
 * configJson property is left out of Jackson output.
 */
package com.syrotro.station.elink.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syrotro.station.elink.model.SourceLoadConfig;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easyloader.mysql.load.LoadConfig;
import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.station.core.tool.utils.JsonUtil;

/**
 * 数据源加载配置视图模型
 *
 */
@Getter
@Setter
@JsonIgnoreProperties(value = {"configJson"})
public class SourceLoadConfigVo extends SourceLoadConfig {
    private static final long serialVersionUID = 2406803606406394604L;

    private LoadConfig config;

    // Copies bean properties from the record, then parses; throws IllegalArgumentException if the
    // record's config JSON is blank.
    public static SourceLoadConfigVo from(@NonNull SourceLoadConfig source) {
        SourceLoadConfigVo configVo = new SourceLoadConfigVo();
        BeanUtils.copyProperties(source, configVo);
        configVo.readConfig();
        return configVo;
    }

    public void readConfig() {
        String configJson = getConfigJson();
        Assert.isTrue(StringUtils.isNotBlank(configJson), "配置内容为空");
        this.config = JsonUtil.parseObject(configJson, LoadConfig.class);
    }

    // Call after changing config so configJson reflects it; a null config throws
    // IllegalArgumentException.
    public void writeConfig() {
        Assert.notNull(config, "配置对象为空");
        setConfigJson(JsonUtil.toJSONString(config));
    }

}
