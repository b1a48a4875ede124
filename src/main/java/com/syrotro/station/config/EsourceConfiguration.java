/*
 * Spring configuration that scans the esource package for components, so its plugin and
 * controllers get registered, and logs one line when built.
 */
package com.syrotro.station.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@ComponentScan(basePackages = { "com.syrotro.station.esource" })
public class EsourceConfiguration {
    public EsourceConfiguration() {
        
        log.info("plugin: esource loaded.");
    }
}
