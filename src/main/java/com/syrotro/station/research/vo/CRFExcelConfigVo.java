/*
 * Wraps a stored CRFExcel template config with its parsed CRFExcel object. from() copies the bean
 * properties and then parses configJson into config. writeConfig() does the reverse after config
 * has been edited. configJson is left out of this object's own JSON, so clients see only the
 * structured config.
 */
package com.syrotro.station.research.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syrotro.station.research.model.CRFExcelConfig;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.station.core.tool.utils.JsonUtil;

/**
 * CRF模版配置Vo对象
 *
 * <p>
 * Excel表格模式
 *
 * @see CRFExcel
 */

@Setter
@Getter
@JsonIgnoreProperties("configJson")
public class CRFExcelConfigVo extends CRFExcelConfig {

    private static final long serialVersionUID = 3768188037607904179L;

    /**
     * 配置内容对象
     */
    private CRFExcel config;

    /**
     * 自定义校验脚本(用于返回在Excel中表达能力欠缺实现内容)
     */
    private String scriptBody;

    public static CRFExcelConfigVo from(@NonNull CRFExcelConfig source) {
        CRFExcelConfigVo configVo = new CRFExcelConfigVo();
        // The copy must happen before readConfig, which reads the configJson copied from source.
        BeanUtils.copyProperties(source, configVo);
        configVo.readConfig();
        return configVo;
    }

    public void readConfig() {
        String configJson = this.getConfigJson();
        // A blank configJson fails through Spring Assert with IllegalArgumentException, so from()
        // never returns an object without a parsed config.
        Assert.isTrue(StringUtils.isNotBlank(configJson), "配置内容为空");
        this.config = JsonUtil.parseObject(configJson, CRFExcel.class);
    }

    public void writeConfig() {
        // config must have been read or set first; otherwise this throws IllegalArgumentException
        // and configJson is left unchanged.
        Assert.notNull(this.config, "配置对象为空");
        this.setConfigJson(JsonUtil.toJSONString(this.config));
    }
}
