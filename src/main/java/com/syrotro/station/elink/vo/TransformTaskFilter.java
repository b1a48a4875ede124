/*
 * Task view that pairs a transform task with a mapping filter; the copying constructor fills the
 * task fields from an existing task, leaving mappingFilter null.
 */
package com.syrotro.station.elink.vo;

import com.syrotro.station.elink.model.MappingFilter;
import com.syrotro.station.elink.model.TransformTask;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

/**
 * 任务监控返回实体
 *
 */
@Getter
@Setter
public class TransformTaskFilter extends TransformTask {

    private static final long serialVersionUID = 7875597206933498162L;

    private MappingFilter mappingFilter;

    public TransformTaskFilter() {
    }

    public TransformTaskFilter(TransformTask source) {
        BeanUtils.copyProperties(source, this);
    }

}
