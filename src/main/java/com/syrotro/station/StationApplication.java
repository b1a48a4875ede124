package com.syrotro.station;

import com.gitee.sunchenbin.mybatis.actable.manager.handler.StartUpHandler;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.annotation.EnableScheduling;

import tk.mybatis.spring.annotation.MapperScan;

/**
 * Starts the station: the five parts (main, esource, metadata, elink, research), the
 * replacements of the maker's libraries, the table creation from the model classes and the
 * xxl-job executor.
 */
@SpringBootApplication
@ComponentScan(basePackages = {"com.syrotro.station", "org.station.core", "org.easydoc", "org.easyloader",
    "com.gitee.sunchenbin.mybatis.actable.manager.*"})
@MapperScan(basePackages = {"com.syrotro.station.**.mapper", "org.easydoc.**.mapper", "org.easyloader.**.mapper",
    "com.gitee.sunchenbin.mybatis.actable.dao.*"}, properties = {"notEmpty=false", "identity=MYSQL"})
@EnableScheduling
public class StationApplication {

    public static void main(String[] args) {
        SpringApplication.run(StationApplication.class, args);
    }

    /**
     * actable creates and updates the tables of the model classes (its own start hook is a javax
     * PostConstruct, which this Spring doesn't call); then db/init.sql adds the tables only given
     * SQL reaches and the first system account.
     */
    @Bean
    public Object actableTables(StartUpHandler startUpHandler, DataSource dataSource) {
        startUpHandler.startHandler();
        new ResourceDatabasePopulator(new ClassPathResource("db/init.sql")).execute(dataSource);
        return startUpHandler;
    }

    @Bean
    public XxlJobSpringExecutor xxlJobExecutor(@Value("${xxl.job.admin.addresses:}") String adminAddresses,
                                               @Value("${xxl.job.executor.appname}") String appname,
                                               @Value("${xxl.job.executor.address:}") String address,
                                               @Value("${xxl.job.executor.ip:127.0.0.1}") String ip,
                                               @Value("${xxl.job.executor.port}") int port,
                                               @Value("${xxl.job.accessToken:}") String accessToken,
                                               @Value("${xxl.job.executor.logpath}") String logPath,
                                               @Value("${xxl.job.executor.logretentiondays:30}") int logRetentionDays) {
        XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
        executor.setAdminAddresses(adminAddresses);
        executor.setAppname(appname);
        executor.setAddress(address);
        executor.setIp(ip);
        executor.setPort(port);
        executor.setAccessToken(accessToken);
        executor.setLogPath(logPath);
        executor.setLogRetentionDays(logRetentionDays);
        return executor;
    }
}
