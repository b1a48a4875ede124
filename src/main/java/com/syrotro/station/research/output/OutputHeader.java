/*
 * Describes one export column group: a domain, its fields, an optional doc limit and a repeat
 * count that sets how many copies of the group the writer lays out.
 */
package com.syrotro.station.research.output;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldInfo;

// 分组字段
@Getter
@Setter
public class OutputHeader {
    private final DomainInfo domain;
    private final List<FieldInfo> fields;
    private final List<String> columns; // 字段名列表

    // 文书的限制数和循环
    private Integer docLimit; // 关联文书的数量限制, 设置此值后会限制header的重复列数, 默认null即可
    private boolean firstAndLast = false; // 导出首尾记录
    private Integer repeat = 1; // 重复列数(重复新增多个域的字段)
    private FieldInfo sortField; // 文书的排序字段

    // reset repeat, 只增不减
    public void setRepeat(Integer repeat) {
        // repeat only grows: with repeat 3, setRepeat(2) keeps 3 while setRepeat(5) sets 5.
        if (this.repeat != null && this.repeat > repeat) {
            return;
        }
        this.repeat = repeat;
    }

    public int finalRepeat() {
        // A null or below-1 docLimit means no cap; for example, repeat 4 with docLimit 2 gives 2.
        if (Objects.isNull(docLimit) || docLimit < 1) {
            return this.repeat;
        }
        return Math.min(this.repeat, this.docLimit);
    }


    public OutputHeader(DomainInfo domain, List<FieldInfo> fields) {
        this.domain = Objects.requireNonNull(domain, "分组域信息为null");
        this.fields = Objects.requireNonNull(fields, "字段列表为null");
        // columns is built once from the field names given here.
        this.columns = fields.stream().map(FieldInfo::getName).collect(Collectors.toList());
    }

    public String domainName() {
        return this.domain.getName();
    }


}
