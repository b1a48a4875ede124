/*
 * Builds the thread pool that runs document export tasks and registers it as the bean
 * researchOutputTaskExecutor. Its size comes from the poolSize property under
 * station.research.output.
 */
package com.syrotro.station.research.config;

import java.util.concurrent.ThreadPoolExecutor;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Slf4j
@Getter
@Setter
@Configuration
@ConfigurationProperties(prefix = "station.research.output")
public class DocsOutputTaskConfig {
	/**
	 * Defaults to the processor count. On an 8-processor host that gives 8 core threads and a
	 * maximum of 16.
	 */
	private Integer poolSize = Runtime.getRuntime().availableProcessors();
	/**
	 * Static, so property binding never touches it.
	 */
	private static final String prefix = "output-";

	@Bean("researchOutputTaskExecutor")
	public ThreadPoolTaskExecutor researchOutputTaskExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(poolSize);
		executor.setMaxPoolSize(poolSize * 2);
		// New tasks start core threads first, then fill this 20-slot queue, and only then start
		// extra threads up to the maximum.
		executor.setQueueCapacity(20);
		executor.setThreadNamePrefix(prefix);
		executor.setKeepAliveSeconds(60);
		executor.setWaitForTasksToCompleteOnShutdown(true);
		executor.setAwaitTerminationSeconds(30);
		// When all threads are busy and the queue is full, the oldest queued export is dropped
		// without notice so that the new task can be queued.
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
		log.info("导出异步任务执行线程池初始化完成");
		return executor;
	}

}
