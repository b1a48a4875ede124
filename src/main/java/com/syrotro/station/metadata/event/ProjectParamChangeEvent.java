/*
 * Spring application event that carries one changed ProjectParam along with the publishing source;
 * listeners read it through the Lombok getter.
 */
package com.syrotro.station.metadata.event;

import com.syrotro.station.metadata.model.ProjectParam;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * 项目参数修改事件
 */
public class ProjectParamChangeEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    @Getter
    private final ProjectParam param;

    public ProjectParamChangeEvent(Object source, ProjectParam param) {
        super(source);
        this.param = param;
    }
}
