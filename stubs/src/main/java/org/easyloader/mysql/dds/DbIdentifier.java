// Replacement for the maker's library org.easyloader (not available here): written from this project's calls.
package org.easyloader.mysql.dds;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariDataSource;

/**
 * Holds, per thread, the EMR database that DataLoader's SQL methods and EmrDataSourceMapper run
 * against. The program's own database is never affected by it. Data sources are pooled per
 * connection details and kept for the life of the program.
 */
public final class DbIdentifier {

    private static final ThreadLocal<DbConnInfo> CURRENT = new ThreadLocal<>();

    private static final Map<String, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    private DbIdentifier() {
    }

    public static void setIdentifierInfo(DbConnInfo info) {
        CURRENT.set(info);
    }

    public static void clear() {
        CURRENT.remove();
    }

    /**
     * The details set on this thread; fails when none were set.
     */
    public static DbConnInfo current() {
        DbConnInfo info = CURRENT.get();
        if (info == null) {
            throw new IllegalStateException("EMR数据库连接信息未设置");
        }
        return info;
    }

    /**
     * Pooled data source of the given details.
     */
    public static DataSource dataSource(DbConnInfo info) {
        return POOLS.computeIfAbsent(info.poolKey(), k -> {
            HikariDataSource ds = new HikariDataSource();
            ds.setPoolName("emr-" + info.getDatabase());
            ds.setJdbcUrl(info.jdbcUrl());
            ds.setUsername(info.getUserName());
            ds.setPassword(info.getPassword());
            ds.setMaximumPoolSize(16);
            ds.setMinimumIdle(0);
            ds.setIdleTimeout(120_000L);
            ds.setReadOnly(true);
            return ds;
        });
    }

    /**
     * Pooled data source of the details set on this thread.
     */
    public static DataSource currentDataSource() {
        return dataSource(current());
    }
}
