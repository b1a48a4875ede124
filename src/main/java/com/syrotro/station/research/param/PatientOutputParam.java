/*
 * Carries the options of a patient data export on top of the search settings of
 * PatientDocSearchParam. The nullable Boolean flags are read through eventMatch(), queryMatch()
 * and sensitivable(), which turn null into false, and eventIds() turns a null or empty set into an
 * empty immutable set. buildDesc() builds the export's description text from the remark, the
 * selected patients, the field selection and the config id.
 */
package com.syrotro.station.research.param;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.param.PatientDocSearchParam;

/**
 * 数据导出
 *
 */
public class PatientOutputParam extends PatientDocSearchParam {

    //主题配置ID
    @Setter
    @Getter
    private Integer configId;

    //自定义导出主题ID
    @Setter
    @Getter
    private Integer customId;

    //配置类型标识
    @Setter
    @Getter
    private String configType;

    //需要导出的字段信息，如果为空，则全部导出
    @Setter
    @Getter
    private Map<String, List<String>> fields;

    //是否脱敏数据（默认true）
    @Setter
    @Getter
    private Boolean sensitive = true;

    //是否事件匹配
    @Setter
    @Getter
    private Boolean eventMatch = false;

    //是否查询条件匹配
    @Setter
    @Getter
    private Boolean queryMatch = false;

    //事件标识
    @Setter
    @Getter
    private Set<Integer> eventIds;

    //文件名称前缀
    @Setter
    @Getter
    private String filePrefix;

    //文件描述
    @Setter
    @Getter
    private String fileRemark;

    /**
     * Export searches do not ask for an exact total hit count.
     */
    @Override
    public Boolean trackTotal() {
        return false;
    }

    public Set<Integer> eventIds() {
        return CollectionUtils.isEmpty(this.eventIds) ? Set.of() : this.eventIds;
    }

    public boolean eventMatch() {
        return Boolean.TRUE.equals(this.eventMatch);
    }

    public boolean queryMatch() {
        return Boolean.TRUE.equals(this.queryMatch);
    }

    /**
     * Defaults to true through the field, but an explicit null reads as false here.
     */
    public boolean sensitivable() {
        return Boolean.TRUE.equals(this.sensitive);
    }

    /**
     * A non-blank remark is used as is; otherwise the text names the selected patient count or
     * search-based export, then the field choice, wrapping counts in a pink strong tag.
     */
    public String buildDesc() {
        if (StringUtils.isNotBlank(this.fileRemark)) {
            return this.fileRemark;
        }
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(this.getRootIds())) {
            sb.append("导出选中的<strong class=\"pink\">").append(this.getRootIds().size()).append("</strong>个患者");
        } else {
            sb.append("按检索条件导出");
        }
        if (MapUtils.isNotEmpty(this.fields)) {
            // Sums the list sizes and skips null lists: {a:[x,y], b:null} gives 2, so three
            // selected patients yield "导出选中的<strong class="pink">3</strong>个患者（指定的<strong
            // class="pink">2</strong>个字段）".
            int count = this.fields.values().stream().filter(Objects::nonNull).map(List::size).reduce(Integer::sum).orElse(0);
            sb.append("（指定的<strong class=\"pink\">").append(count).append("</strong>个字段）");
        } else if (Objects.nonNull(this.configId)) {
            sb.append("（按统计规则导出）");
        } else {
            sb.append("（全部字段）");
        }
        return sb.toString();
    }

}
