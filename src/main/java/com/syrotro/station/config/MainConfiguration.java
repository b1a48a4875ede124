/*
 * Spring configuration that scans the com.syrotro.station.main package for components and logs a
 * line once the container constructs it.
 */
package com.syrotro.station.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 配置类
 */
@Configuration
@ComponentScan(basePackages = {"com.syrotro.station.main"})
@Slf4j
public class MainConfiguration {

    public MainConfiguration(){
        log.info("plugin: main loaded.");
    }

}
