/*
 * Saves user operation records asynchronously. Each UserOperationEvent's UserOperation is handed
 * to SysOperationLogService.saveAction.
 */
package com.syrotro.station.main.common.event;

import com.syrotro.station.main.common.SysOperationLogService;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.station.core.log.UserOperation;
import org.station.core.log.event.UserOperationEvent;

/**
 * 用户操作日志监听
 */
@Component
@RequiredArgsConstructor
public class UserOprationListener {

  private final SysOperationLogService operationLogService;

  @Async
  @EventListener(UserOperationEvent.class)
  public void saveApiLog(UserOperationEvent event){
    UserOperation userOperation = event.getUserOperation();
    operationLogService.saveAction(userOperation);
  }
}
