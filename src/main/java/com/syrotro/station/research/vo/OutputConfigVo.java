/*
 * Wraps a stored OutputConfig and pairs its raw configJson text with a parsed TemplateConfig. from
 * copies every matching property from the stored row and then parses the text, so a blank
 * configJson makes construction fail. writeConfig does the reverse step and must be called after
 * config changes for the text to match. configJson is hidden from JSON output.
 */
package com.syrotro.station.research.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syrotro.station.research.model.OutputConfig;
import com.syrotro.station.research.output.TemplateConfig;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.station.core.tool.utils.JsonUtil;

@Getter
@Setter
@JsonIgnoreProperties("configJson")
public class OutputConfigVo extends OutputConfig {
    private static final long serialVersionUID = -9097874457097983378L;
    private TemplateConfig config;

    public static OutputConfigVo from(@NonNull OutputConfig origin) {
        OutputConfigVo configVo = new OutputConfigVo();
        BeanUtils.copyProperties(origin, configVo);
        configVo.readConfig();
        return configVo;
    }

    public void readConfig() {
        String configJson = this.getConfigJson();
        // Blank text, including whitespace only, fails with IllegalArgumentException before
        // parsing.
        Assert.isTrue(StringUtils.isNotBlank(configJson), "导出配置内容为空");
        this.config = JsonUtil.parseObject(configJson, TemplateConfig.class);
    }

    public void writeConfig() {
        // A null config fails here, so configJson keeps its previous text.
        Assert.notNull(this.config, "导出配置对象为空");
        this.setConfigJson(JsonUtil.toJSONString(this.config));
    }

}
