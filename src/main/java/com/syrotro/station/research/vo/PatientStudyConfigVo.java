/*
 * Wraps a stored PatientStudyConfig and pairs its configJson text with a parsed PatientStudyInfo.
 * from copies the stored properties and parses immediately. writeConfig validates the object and
 * then serializes it back into configJson. configJson itself is excluded from JSON output, so
 * clients see only the parsed structure.
 */
package com.syrotro.station.research.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syrotro.station.research.model.PatientStudyConfig;
import com.syrotro.station.research.study.PatientStudyInfo;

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
public class PatientStudyConfigVo extends PatientStudyConfig {
    private static final long serialVersionUID = 887065524523915248L;
    private PatientStudyInfo config;

    public static PatientStudyConfigVo from(@NonNull PatientStudyConfig origin) {
        PatientStudyConfigVo configVo = new PatientStudyConfigVo();
        BeanUtils.copyProperties(origin, configVo);
        configVo.readConfig();
        return configVo;
    }

    public void readConfig() {
        String configJson = this.getConfigJson();
        // Whitespace-only text counts as blank here and fails before parsing.
        Assert.isTrue(StringUtils.isNotBlank(configJson), "配置内容为空");
        this.config = JsonUtil.parseObject(configJson, PatientStudyInfo.class);
    }

    public void writeConfig() {
        Assert.notNull(this.config, "配置对象为空");
        // Validation runs before the text is replaced. If validate throws, configJson keeps its
        // last serialized value and never holds a rejected configuration.
        this.config.validate();
        this.setConfigJson(JsonUtil.toJSONString(this.config));
    }
}
