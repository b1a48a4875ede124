/*
 * Carries a project id and a list of tag entries; each nested DataTag groups a hospital id, baseId
 * and rootId with the tag names that go with them.
 */
package com.syrotro.station.research.param;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DataTagsParam {

    /**
     * 项目id
     */
    private Integer projectId;

    /**
     * 标签
     */
    private List<DataTag> docTags;

    /**
     * Nested entry type; it is static, so it is built and deserialized without an outer
     * DataTagsParam instance.
     */
    @Getter
    @Setter
    public static class DataTag {

        /**
         * 医院id
         */
        private Integer hospitalId;

        /**
         * baseId
         */
        private String baseId;

        /**
         * rootId
         */
        private String rootId;

        /**
         * 标签名
         */
        private List<String> tags;
    }
}
