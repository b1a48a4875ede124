// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The program's basic settings, under station.basic in application.yml.
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "station.basic")
public class BasicConfig {
    /** The site's name. */
    private String siteName = "station";
    /** Folder of uploaded and downloadable files. */
    private String fileBasePath = "./data/files";
    /** Folder of exported files. */
    private String outputPath = "./data/output";
    /** Whether @ActionAccessControl actions are checked. */
    private Boolean enableActionAccessControl = false;
    /** Whether a project's index may be dropped or reset. */
    private Boolean dropIndexEnable = false;
}
