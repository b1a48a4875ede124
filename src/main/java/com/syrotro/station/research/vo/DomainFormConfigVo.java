/*
 * Wraps a stored DomainFormConfig and keeps its raw configJson text in step with a parsed
 * DomainForm object. from copies the stored properties and parses at once. writeConfig turns the
 * object back into text, so it must run after any edit to config for configJson to reflect that
 * edit. configJson is left out of JSON output, so callers only see the parsed form.
 */
package com.syrotro.station.research.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syrotro.station.research.model.DomainFormConfig;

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
public class DomainFormConfigVo extends DomainFormConfig {
    private static final long serialVersionUID = 2406803606406394604L;
    private DomainForm config;

    public static DomainFormConfigVo from(@NonNull DomainFormConfig origin) {
        DomainFormConfigVo configVo = new DomainFormConfigVo();
        // This copies configJson along with the other matching properties, and readConfig needs it
        // on the next line.
        BeanUtils.copyProperties(origin, configVo);
        configVo.readConfig();
        return configVo;
    }

    public void readConfig() {
        String configJson = this.getConfigJson();
        // A null, empty or whitespace-only string fails here with IllegalArgumentException, before
        // any parsing is tried.
        Assert.isTrue(StringUtils.isNotBlank(configJson), "配置内容为空");
        this.config = JsonUtil.parseObject(configJson, DomainForm.class);
    }

    public void writeConfig() {
        Assert.notNull(this.config, "配置对象为空");
        this.setConfigJson(JsonUtil.toJSONString(this.config));
    }
}
