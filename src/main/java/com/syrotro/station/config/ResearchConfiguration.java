/*
 * Spring configuration that scans the research package for beans and logs once when the container
 * instantiates it.
 */
package com.syrotro.station.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@ComponentScan(basePackages = "com.syrotro.station.research")
public class ResearchConfiguration {

    public ResearchConfiguration() {
        log.info("plugin: research loaded.");
    }
}
