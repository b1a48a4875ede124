/*
 * Spring application event naming the project IDs and hospital IDs whose hospital name changed.
 * Both lists are stored as the references passed in, so the publisher and listeners share them.
 */
package com.syrotro.station.main.common.event;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * 院区名称改变事件
 */
@Getter
public class HospitalNameChangedEvent extends ApplicationEvent {
  private static final long serialVersionUID = 1L;
  private final List<Integer> projectIds;
  private final List<Integer> hospitalIds;

  public HospitalNameChangedEvent(Object source, List<Integer> projectIds,
      List<Integer> hospitalIds) {
    super(source);
    this.projectIds = projectIds;
    this.hospitalIds = hospitalIds;
  }
}
