/*
 * Binds the properties under station.elink.task onto this object and uses them for two things. It
 * gives a cutoff date set back by the configured delay, and it builds the named thread pool that
 * pushes data. The executor bean reads poolSize, queueSize and prefix when it is created, so it
 * uses the bound values or, if those are absent, the defaults declared on the fields. The
 * post-construct hook only logs the export root and the per-task limits.
 */
package com.syrotro.station.elink.task.config;

import jakarta.annotation.PostConstruct;

import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@ConfigurationProperties(prefix = "station.elink.task")
@Slf4j
@Getter
@Setter
public class TaskConfig {
    /**
     * 推送任务数据导出目录
     */
    private String expFileRoot = "/tmp";
    /**
     * 单个推送任务数据处理并发数
     */
    private Integer poolSizePerTask = 8;
    /**
     * 最大推送任务数
     */
    private Integer maxTask = 8;
    /**
     * 数据推送并发数
     */
    private  Integer poolSize = 8;
    /**
     * 数据推送队列大小
     */
    private  Integer queueSize = 5000;
    /**
     * 数据推送线程名前缀
     */
    private  String prefix = "eltask-";
    /**
     * 推送数据延迟分钟数
     */
    private  Integer delayMinute = 10;

    /**
     * 随着时间推移, 下一批可提交数据需要满足的时间条件
     *
     * @return Date
     */
    public Date dateLimitWithDelay() {
        // The 60L makes the product a long, so large minute values do not overflow int. The
        // default of 10 minutes gives a cutoff 600000 ms before now. A null delayMinute throws on
        // unboxing.
        return new Date(System.currentTimeMillis() - 60L * 1000L * delayMinute);
    }

    @Bean("elinkTaskExecutor")
    public ThreadPoolTaskExecutor elinkTaskExecutor(){
        log.info("初始化EMR数据推送任务线程池");
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Core 8 by default gives max 16. A ThreadPoolExecutor only adds threads past core once
        // the queue is full, so the extra threads appear only after 5000 tasks are waiting.
        executor.setCorePoolSize(poolSize);
        executor.setMaxPoolSize(poolSize * 2);
        executor.setQueueCapacity(queueSize);
        executor.setThreadNamePrefix(prefix);
        //线程空闲存活时间设为60s
        executor.setKeepAliveSeconds(60);
        // 关闭时等待任务执行完
        executor.setWaitForTasksToCompleteOnShutdown(true);
        //关闭时最多等待30秒
        executor.setAwaitTerminationSeconds(30);
        //超出范围的任务由调用线程执行
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        return executor;
    }

    @PostConstruct
    public void init() {
        // The guard skips all three log calls when info logging is off.
        if(log.isInfoEnabled()) {
            log.info("测试推送任务导出文件根目录: {}", expFileRoot);
            log.info("单个推送任务数据处理并发数: {}", poolSizePerTask);
            log.info("当前应用实例允许运行的最大任务数量: {}", maxTask);
        }
    }

}
