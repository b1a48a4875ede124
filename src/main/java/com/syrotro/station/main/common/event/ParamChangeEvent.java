/*
 * Spring application event carrying the SysParam that was modified. Listeners read it through the
 * Lombok-generated getParam().
 */
package com.syrotro.station.main.common.event;

import com.syrotro.station.main.common.model.SysParam;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * 参数修改事件
 */
@Getter
public class ParamChangeEvent extends ApplicationEvent {
  private static final long serialVersionUID = 1L;
  private final SysParam param;

  public ParamChangeEvent(Object source, SysParam param) {
    super(source);
    this.param = param;
  }
}
