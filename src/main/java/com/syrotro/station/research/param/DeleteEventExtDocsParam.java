/*
 * Holds the project, hospital, baseId, user and document ids for deleting extension documents; the
 * ids sit in a Set, so duplicates collapse to one entry.
 */
package com.syrotro.station.research.param;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeleteEventExtDocsParam {

    /**
     * 项目ID
     */
    private Integer projectId;

    /**
     * 医院ID
     */
    private Integer hospitalId;

    /**
     * 人口学ID
     */
    private String baseId;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 文档ID=拓展配置ID
     */
    private Set<String> docIds;
}
