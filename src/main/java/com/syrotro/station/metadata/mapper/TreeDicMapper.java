/*
 * Reads label and value pairs from a dictionary table chosen by name, shaping each row as a
 * TreeDicItem with only label and value filled.
 */
package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.TreeDic;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;
import org.station.core.tool.dic.TreeDicItem;

/**
 * <p>
 * 树结构字典表 Mapper 接口
 * </p>
 *
 */
public interface TreeDicMapper extends EmMapper<TreeDic> {

    /**
     * A null or empty label lists the table without filtering; otherwise the text is matched as a
     * substring of label, value or pinyin. Rows are ordered by capture descending, then value, and
     * at most size are returned.
     */
    @Select({"<script>",
            "SELECT NULL as `code`, `label`, `value`, NULL as `content`, NULL as `remark`, NULL as `children`",
            "FROM ${tableName}",
            "where 1 = 1",
            "<if test='label != null and label != \"\"'>",
            "  AND (",
            "  `label` like concat('%', #{label}, '%')",
            "  or `value` like concat('%', #{label}, '%')",
            "  or `pinyin` like concat('%', #{label}, '%')",
            "  )",
            "</if>",
            "order by `capture` desc, `value` asc",
            "limit #{size}",
            "</script>",
    })
    List<TreeDicItem> selectIcdToTreeDic(@Param("tableName") String tableName,
                                         @Param("label") String label,
                                         @Param("size") Integer size);

    /**
     * Same shape, ordering and size limit as selectIcdToTreeDic, but the label must equal label,
     * value or pinyin exactly, so abc no longer matches xabcx.
     */
    @Select({"<script>",
            "SELECT NULL as `code`, `label`, `value`, NULL as `content`, NULL as `remark`, NULL as `children`",
            "FROM ${tableName}",
            "where 1 = 1",
            "<if test='label != null and label != \"\"'>",
            "  AND (",
            "  `label` = #{label}",
            "  or `value` = #{label}",
            "  or `pinyin` = #{label}",
            "  )",
            "</if>",
            "order by `capture` desc, `value` asc",
            "limit #{size}",
            "</script>",
    })
    List<TreeDicItem> selectIcdToTreeDicStrict(@Param("tableName") String tableName,
                                               @Param("label") String label,
                                               @Param("size") Integer size);

    /**
     * Returns every row of the table ordered by value, with no filter and no limit.
     */
    @Select("SELECT NULL as `code`, `label`, `value`, NULL as `content`, NULL as `remark`, NULL as `children`\n" +
            "FROM ${tableName} order by `value` asc\n")
    List<TreeDicItem> selectIcdAll(@Param("tableName") String tableName);
}
