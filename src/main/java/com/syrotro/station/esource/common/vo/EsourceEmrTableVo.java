/*
 * Table model extended with a parent table name and a list of field views as its children.
 */
package com.syrotro.station.esource.common.vo;

import com.syrotro.station.esource.common.model.EsourceEmrTable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

@Getter
@Setter
public class EsourceEmrTableVo extends EsourceEmrTable {
    /**
     * Starts empty, so a table with no fields gives an empty list rather than null, unless
     * copyProperties overwrites it with a matching source property.
     */
    private List<EsourceEmrFieldVo> children = new ArrayList<>();
    private String parentTableName;

    public EsourceEmrTableVo() {
    }

    public EsourceEmrTableVo(EsourceEmrTable source) {
        this();
        BeanUtils.copyProperties(source, this);
    }
}
