/*
 * Holds the project-wide output option, which maps keys to filter-and-sort settings for custom
 * fields.
 */
package com.syrotro.station.research.output;

import com.syrotro.station.research.study.SimpleDocsFilterSort;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 全局的输出设置
 *
 *
 */
public class GlobalOutputOption {

    /**
     * Parameter code that HospitalColumnsOutputHandler passes to ProjectParamUtil.getParam to load
     * this option for a project.
     */
    public static final String CODE = "global_output_option";

    /**
     * 全局配置的自定义字段配置
     */
    @Getter
    @Setter
    private Map<String, SimpleDocsFilterSort> filterSorts;
}
