// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.log;

import org.station.core.config.BasicConfig;
import org.station.core.config.ServerInfo;

/**
 * Helpers of the api log.
 */
public final class LogUtil {
    private LogUtil() {
    }

    /**
     * Adds the serving program's name, host and address to the log.
     */
    public static void addOtherInfoToLog(LogApi logApi, BasicConfig basicConfig, ServerInfo serverInfo) {
        logApi.setServiceId(basicConfig.getSiteName());
        logApi.setServerHost(serverInfo.getHostName());
        logApi.setServerIp(serverInfo.getIp() + ":" + serverInfo.getPort());
    }
}
