/*
 * Extends MetaDomainField with name, data type, label, English name, English abbreviation and
 * default value, all as plain properties.
 */
package com.syrotro.station.metadata.vo;

import com.syrotro.station.metadata.model.MetaDomainField;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

/**
 * 元数据
 */
@Getter
@Setter
public class MetaDomainFieldVo extends MetaDomainField {

    private static final long serialVersionUID = 3508938309083599328L;

    /**
     * 字段名称
     */
    private String name;

    // 数据类型
    private String dataType;

    // 标签
    private String label;

    // 英文名称
    private String enName;

    // 英文缩写
    private String enAbbr;

    // 缺省值
    private String defaultValue;


    public MetaDomainFieldVo() {}

    /**
     * BeanUtils.copyProperties matches properties by name. The extra fields are filled only where
     * MetaDomainField exposes a getter of the same name and type.
     */
    public MetaDomainFieldVo(MetaDomainField source) {
        BeanUtils.copyProperties(source, this);
    }


}
