/*
 * Finds active dictionary fields not yet linked to a given domain, optionally narrowed by label
 * and name.
 */
package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.MetaField;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 字段字典 Mapper 接口
 * </p>
 *
 */
public interface MetaFieldMapper extends EmMapper<MetaField> {

    /**
     * The domain and status checks sit in the ON clause, so only an active link to this domain
     * excludes a field; a link to another domain or an inactive link leaves it listed. A non-null
     * label or name adds a substring match, and an empty string matches every non-null value.
     */
    @Select({"<script>",
            "select mf.* ",
            "from metadata_field mf ",
            "left join metadata_domain_field f on mf.id = f.field_id and f.domain_id = #{domainId} and f.status = 1 ",
            "where f.id is null and mf.status = 1 ",
            "<if test='label != null'> ",
            "  and mf.label like CONCAT('%', #{label}, '%') ",
            "</if> ",
            "<if test='name != null'> ",
            "  and mf.name like CONCAT('%', #{name}, '%') ",
            "</if> ",
            "order by mf.create_time desc",
            "</script>"})
    List<MetaField> findMetaKeyNotInGroup(@Param("domainId") Integer domainId,
                                          @Param("label") String label,
                                          @Param("name") String name);
}
