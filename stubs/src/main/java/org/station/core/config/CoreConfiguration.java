// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.config;

import com.github.pagehelper.PageInterceptor;

import java.util.List;
import java.util.Properties;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.station.core.log.OperationArgumentResolver;
import org.station.core.security.TokenInterceptor;

/**
 * Joins the core to the program: the token interceptor on /api/** (but sign-in and public
 * paths), the Operation argument, local caches, async listeners and MyBatis paging.
 */
@Configuration
@EnableAsync
@EnableCaching
@RequiredArgsConstructor
public class CoreConfiguration implements WebMvcConfigurer {
    private final TokenInterceptor tokenInterceptor;
    private final OperationArgumentResolver operationArgumentResolver;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(tokenInterceptor)
                .addPathPatterns("/api/**")
                .excludePathPatterns("/api/main/account/**", "/api/main/public/**");
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(operationArgumentResolver);
    }

    @Bean
    public CacheManager cacheManager() {
        return new ConcurrentMapCacheManager();
    }

    @Bean
    public PageInterceptor pageInterceptor() {
        PageInterceptor interceptor = new PageInterceptor();
        Properties properties = new Properties();
        properties.setProperty("helperDialect", "mysql");
        interceptor.setProperties(properties);
        return interceptor;
    }
}
