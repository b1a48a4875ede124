/*
 * Registers the elink package for Spring component scanning and logs one line when this
 * configuration class is instantiated.
 */
package com.syrotro.station.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@ComponentScan(basePackages = {"com.syrotro.station.elink"})
public class ElinkConfiguration {

    public ElinkConfiguration(){
        log.info("plugin: elink loaded.");
    }
}
