/*
 * Caches one pooled named-parameter JDBC template per distinct connection configuration and runs
 * queries through it. Every call looks up its template in the static cache. The first query for a
 * configuration creates a Hikari pool, and later queries reuse it.
 */
package com.syrotro.station.esource.common;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.station.core.tool.utils.JsonUtil;

@Slf4j
public class JdbcTemplateSupport {

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ClientConfig {
        private String driverClassName;
        private String jdbcUrl;
        private String username;
        private String password;
    }

    /**
     * Keyed by the MD5 hex of ClientConfig.toString(), which covers all four fields, so configs
     * that differ only in password get separate pools.
     */
    public static ConcurrentMap<String, NamedParameterJdbcTemplate> JDBC_CACHED = new ConcurrentHashMap<>();

    public static NamedParameterJdbcTemplate getJdbcTemplate(String jdbcUrl, String username, String password,
            String driverClassName) {
        return getJdbcTemplate(new ClientConfig(driverClassName, jdbcUrl, username, password));
    }

    public static NamedParameterJdbcTemplate getJdbcTemplate(ClientConfig clientConfig) {
        String key = DigestUtils.md5Hex(clientConfig.toString());
        // computeIfAbsent builds at most one pool per key even under concurrent calls; the key
        // also serves as the pool name, so the URL and credentials do not appear in it.
        return JDBC_CACHED.computeIfAbsent(key, k -> {
            HikariConfig config = new HikariConfig();
            config.setPoolName(k);
            config.setJdbcUrl(clientConfig.getJdbcUrl());
            config.setUsername(clientConfig.getUsername());
            config.setPassword(clientConfig.getPassword());
            config.setDriverClassName(clientConfig.getDriverClassName());
            // Allows up to 10 connections with 5 kept idle; the idle, connection and keepalive
            // times are in milliseconds.
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(5);
            config.setIdleTimeout(3000);
            config.setConnectionTimeout(3000);
            config.setKeepaliveTime(3000);
            HikariDataSource dataSource = new HikariDataSource(config);
            return new NamedParameterJdbcTemplate(dataSource);
        });
    }

    public static List<Map<String, Object>> queryForList(ClientConfig clientConfig, String sql, Map<String, Object> params) {
        log.debug("SQL:{} => {}",  sql, JsonUtil.toJSONString(params));
        NamedParameterJdbcTemplate jdbcTemplate = getJdbcTemplate(clientConfig);
        // Placeholders in sql are written as :name and bound by name from the params map.
        return jdbcTemplate.queryForList(sql, params);
    }

    public static Map<String, Object> queryForOne(ClientConfig clientConfig, String sql, Map<String, Object> params) {
        List<Map<String, Object>> list = queryForList(clientConfig, sql, params);
        // Returns the first row, or null when the query yields no rows.
        return CollectionUtils.isNotEmpty(list) && !list.isEmpty()? list.get(0) : null;
    }
}
