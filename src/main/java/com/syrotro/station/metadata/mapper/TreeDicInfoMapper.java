/*
 * Reads active dictionary definitions, either as entities or reshaped into TreeDicItem entries,
 * and searches them together with their scale config id.
 */
package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.TreeDicInfo;

import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;
import org.station.core.tool.dic.TreeDicItem;

/**
 * <p>
 * DICT-SRV 服务字典 Mapper 接口
 * </p>
 *
 */
public interface TreeDicInfoMapper extends EmMapper<TreeDicInfo> {

    /**
     * Takes the first active row for the code; with duplicates, no ordering fixes which one is
     * returned.
     */
    @Select("select * from metadata_treedic_info where `code` = #{code} and `status` = 1 limit 1")
    TreeDicInfo findOneByCode(String code);

    @Select("select * from metadata_treedic_info where `status` = 1")
    List<TreeDicInfo> findAll();

    /**
     * Reuses TreeDicItem columns: cachable fills label, supplier fills value and version fills
     * content, while remark and children stay null.
     */
    @Select("SELECT `code`, `cachable` as `label`, `supplier` as `value`, `version` as `content`, NULL as `remark`, NULL as `children`\n" +
            "FROM metadata_treedic_info where `status` = 1")
    List<TreeDicItem> findAllAsDic();

    /**
     * An info row repeats once for each active scale config sharing its code, and gets a null
     * scale_config_id when there is none; code and name filter by substring only when non-null.
     */
    @Select({"<script>",
            "SELECT t.*, s.`id` as `scale_config_id`",
            "FROM metadata_treedic_info t",
            "LEFT JOIN metadata_scale_config s on s.`code` = t.`code` and s.`status` = 1",
            "WHERE t.`status` = 1",
            "<if test='code != null'>",
            "  and t.code like CONCAT('%', #{code}, '%')",
            "</if>",
            "<if test='name != null'>",
            "  and t.name like CONCAT('%', #{name}, '%')",
            "</if>",
            "order by t.create_time desc",
            "</script>",
    })
    List<TreeDicInfo> findTreeDicInfos(TreeDicInfo query);
}
