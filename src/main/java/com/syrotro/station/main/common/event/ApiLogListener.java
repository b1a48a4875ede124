/*
 * Saves API access logs off the publishing thread. When an ApiLogEvent is published, the listener
 * takes its LogApi, adds config and server details through LogUtil, and inserts the result through
 * SysLogApiService.
 */
package com.syrotro.station.main.common.event;

import com.syrotro.station.main.common.SysLogApiService;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.station.core.config.BasicConfig;
import org.station.core.config.ServerInfo;
import org.station.core.log.LogApi;
import org.station.core.log.LogUtil;
import org.station.core.log.event.ApiLogEvent;

/**
 * 接口访问日志监听
 */
@Component
@RequiredArgsConstructor
public class ApiLogListener {

  private final ServerInfo serverInfo;
  private final BasicConfig basicConfig;
  private final SysLogApiService logApiService;

  @Async
  @EventListener(ApiLogEvent.class)
  public void saveApiLog(ApiLogEvent event) {
    LogApi logApi = event.getLogApi();
    // Enrichment must come before the insert so the saved row carries the added details.
    LogUtil.addOtherInfoToLog(logApi, basicConfig, serverInfo);
    logApiService.insertOne(logApi);
  }
}
