/*
 * Per-domain export settings: record limit, extraction mode, sort field and the exported field
 * list.
 */
package com.syrotro.station.research.output;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class TemplateDomain {

    /**
     * 域名
     */
    private String domainName;

    /**
     * 导出记录限制
     */
    private Integer docLimit;

    /**
     * 导出方式
     * <p>
     * firstAndLast 仅导出第一条和最后一条
     */
    private String extractWay;

    /**
     * 排序规则
     */
    private String sortField;

    /**
     * 导出的字段列表
     */
    private List<String> fields;

    /**
     * The match is exact and case-sensitive, and a null extractWay gives false.
     */
    public boolean firstAndLast() {
        return Objects.equals("firstAndLast", this.extractWay);
    }

}
