/*
 * Registers SimpleService for LogApi records with Long ids as a Spring service, adding nothing.
 */
package com.syrotro.station.main.common;

import org.springframework.stereotype.Service;
import org.station.core.log.LogApi;
import org.station.core.mysql.service.SimpleService;

@Service
public class SysLogApiService extends SimpleService<LogApi, Long> {

}
