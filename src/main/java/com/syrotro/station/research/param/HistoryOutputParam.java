/*
 * Export request for history documents, adding event, configuration, field selection, output
 * direction, sensitive data, resume marker and file naming settings to the inherited history
 * search. Total hit counting is switched off, and buildDesc writes an HTML-marked summary of the
 * export unless a fileRemark is given.
 */
package com.syrotro.station.research.param;

import com.syrotro.station.research.output.Direction;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.param.HistoryDocSearchParam;

@Getter
@Setter
public class HistoryOutputParam extends HistoryDocSearchParam {

    /**
     * 事件ID
     */
    private Integer             eventId;
    /**
     * 配置ID
     */
    private Integer             configId;
    /**
     * 配置类型
     */
    private String              configType;
    /**
     * 文书tag定义
     */
    private Map<String, List<String>> fields;
    /**
     * 输出方向，默认horizontal=横向
     */
    private String              direction     = Direction.horizontal.name();
    /**
     * 是否拼接敏感数据
     */
    private Boolean             sensitive     = true;
    /**
     * 上次导出的最后一条记录id
     */
    private String              lastBaseId;
    /**
     * 导出文件前缀
     */
    private String              filePrefix;

    private String fileRemark;

    /**
     * Export searches do not track the total hit count.
     */
    @Override
    public Boolean trackTotal() {
        return false;
    }

    public String buildDesc() {
        // A non-blank remark replaces the generated text entirely.
        if (StringUtils.isNotBlank(fileRemark)) {
            return fileRemark;
        }

        StringBuilder sb = new StringBuilder();
        // Selected baseIds are reported as a record count; with none selected, the export is
        // described as following the search conditions.
        if (CollectionUtils.isNotEmpty(this.getBaseIds())) {
            sb.append("导出选中的<strong class=\"pink\">").append(this.getBaseIds().size()).append("</strong>条病史");

        } else {
            sb.append("按检索条件导出");
        }

        if (MapUtils.isNotEmpty(fields)) {
            // Sums the list sizes across all tag groups and skips null lists, e.g. groups of 3 and
            // 2 fields plus one null group give 5.
            int count = fields.values().stream().filter(Objects::nonNull).map(List::size).reduce(Integer::sum).orElse(0);
            sb.append("（指定的<strong class=\"pink\">").append(count).append("</strong>个字段）");
        } else {
            sb.append("（全部字段）");
        }

        return sb.toString();
    }
}
