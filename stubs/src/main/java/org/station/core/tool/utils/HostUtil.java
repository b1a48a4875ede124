// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This machine's address.
 */
public final class HostUtil {
    public static final String HOST_IP = hostIp();

    private HostUtil() {
    }

    private static String hostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
