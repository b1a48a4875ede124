/*
 * Registers a Spring configuration that scans the metadata package for components and logs one
 * line when it is constructed.
 */
package com.syrotro.station.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@ComponentScan(basePackages = "com.syrotro.station.metadata")
public class MetadataConfiguration {
    public MetadataConfiguration() {
        log.info("plugin: metadata loaded.");
    }
}
