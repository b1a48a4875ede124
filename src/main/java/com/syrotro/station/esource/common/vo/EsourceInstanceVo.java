/*
 * Adds no fields to the instance model; its copy constructor turns a model into this subclass by
 * copying matching properties.
 */
package com.syrotro.station.esource.common.vo;

import com.syrotro.station.esource.common.model.EsourceInstance;

import org.springframework.beans.BeanUtils;

public class EsourceInstanceVo extends EsourceInstance {

    public EsourceInstanceVo() {
    }

    public EsourceInstanceVo(EsourceInstance source) {
        BeanUtils.copyProperties(source, this);
    }
}
