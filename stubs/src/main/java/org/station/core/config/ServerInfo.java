// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The host, address and port this program serves on.
 */
@Getter
@Component
public class ServerInfo {
    private final String hostName;
    private final String ip;
    private final int port;

    public ServerInfo(@Value("${server.port:8080}") int port) {
        String host;
        String address;
        try {
            InetAddress local = InetAddress.getLocalHost();
            host = local.getHostName();
            address = local.getHostAddress();
        } catch (UnknownHostException e) {
            host = "localhost";
            address = "127.0.0.1";
        }
        this.hostName = host;
        this.ip = address;
        this.port = port;
    }
}
