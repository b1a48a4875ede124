/*
 * Field model extended with its table's display name, display order and parent name, which the
 * copy constructor leaves null unless the source has properties so named.
 */
package com.syrotro.station.esource.common.vo;

import com.syrotro.station.esource.common.model.EsourceEmrField;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

@Getter
@Setter
public class EsourceEmrFieldVo extends EsourceEmrField {

    private String tableDisplayName;

    private Integer tableDisplayOrder;

    private String parentTableName;

    public EsourceEmrFieldVo() {
    }

    public EsourceEmrFieldVo(EsourceEmrField source) {
        BeanUtils.copyProperties(source, this);
    }
}
