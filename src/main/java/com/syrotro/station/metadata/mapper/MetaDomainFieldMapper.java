/*
 * Lists a data domain's active fields joined with their field-dictionary details, ordered by
 * position.
 */
package com.syrotro.station.metadata.mapper;

import com.syrotro.station.metadata.model.MetaDomainField;
import com.syrotro.station.metadata.vo.MetaDomainFieldVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.station.core.mysql.mybatis.EmMapper;

/**
 * <p>
 * 数据域字段 Mapper 接口
 * </p>
 *
 */
public interface MetaDomainFieldMapper extends EmMapper<MetaDomainField> {

    /**
     * Although written as a left join, the k.status = 1 condition drops any domain field whose
     * metadata_field row is missing or inactive, so only active pairs come back.
     */
    @Select({"select t.*, ",
            "k.`name`, k.`label`, k.`data_type`, k.`en_name`, k.`en_abbr`, k.`default_value` ",
            "from metadata_domain_field t ",
            "left join metadata_field k on k.id = t.field_id ",
            "where t.`status` = 1 and k.`status` = 1 and t.domain_id = #{domainId} ",
            "order by t.`position` asc"})
    List<MetaDomainFieldVo> findFieldInDomain(@Param("domainId") Integer domainId);
}
