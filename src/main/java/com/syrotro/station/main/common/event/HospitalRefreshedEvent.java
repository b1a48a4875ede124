/*
 * Spring application event with no payload besides its source. HospitalRefreshListener handles it.
 */
package com.syrotro.station.main.common.event;

import org.springframework.context.ApplicationEvent;

/**
 * 院区信息刷新完成事件
 */
public class HospitalRefreshedEvent extends ApplicationEvent {
  private static final long serialVersionUID = 1L;

  public HospitalRefreshedEvent(Object source) {
    super(source);
  }
}
