/*
 * Holds export settings: the label and column width of the PK and SK columns, the domain and field
 * that can replace each of them, and name fragments whose fields are not exported.
 */
package com.syrotro.station.research.output;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * 导出配置项
 *
 */
@Getter
@Setter
public class OutputConf {
    /**
     * 主键（PK）列配置
     */
    public String pkDomain;
    public String pkField;
    public String pkLabel = "患者ID";
    public Integer pkWidth = 10000;

    /**
     * 索引键（SK）列配置
     */
    public String skDomain;
    public String skField;
    public String skLabel = "病史ID";
    public Integer skWidth = 11000;

    /**
     * 名称中包含列表字符串的字段不导出
     */
    public Set<String> excludes;

    /**
     * A null set becomes an empty immutable one, so callers can test membership without a null
     * check.
     */
    public Set<String> getExcludes() {
        return excludes == null? Set.of() : excludes;
    }

    /**
     * 是否启用定制化的PK SK
     */
    public boolean customPks() {
        // Custom PK and SK are used only when all four settings are set; if any one is null, the
        // defaults apply.
        return pkDomain != null && pkField != null && skDomain != null && skField != null;
    }
}
