// Replacement for the maker's library org.easyloader (not available here): written from this project's calls.
package org.easyloader.mysql.load;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.easydoc.index.util.DataTypeUtil;
import org.easyloader.mysql.dds.DbConnInfo;
import org.easyloader.mysql.dds.DbConnInfoFactory;
import org.easyloader.mysql.dds.DbIdentifier;
import org.easyloader.mysql.load.exception.MainInfoNotFoundException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Reads EMR records over JDBC.
 * <p>
 * A loaded record is a map from table name to its rows: the main table to its single row (a map),
 * every related table of the LoadConfig to its list of rows. "_HOSPITAL_ID_" holds the hospital
 * id when the config names a hospital code column and the code is known.
 * <p>
 * The *BySql methods run the given SQL on the database set on this thread with
 * {@link DbIdentifier#setIdentifierInfo}.
 */
@Component
@RequiredArgsConstructor
public class DataLoader {

    public static final String HOSPITAL_ID_KEY = "_HOSPITAL_ID_";

    private final LoadConfigFactory loadConfigFactory;

    private final DbConnInfoFactory dbConnInfoFactory;

    private final ObjectProvider<HospitalIdProvider> hospitalIdProvider;

    public Map<String, Object> loadByMainId(String sourceType, String dbName, String mainId) {
        LoadConfig config = loadConfigFactory.instantByType(sourceType);
        DbConnInfo connInfo = dbConnInfoFactory.getDbConnInfo(dbName);
        return loadByMainId(config, connInfo, mainId);
    }

    public Map<String, Object> loadByMainId(LoadConfig config, DbConnInfo connInfo, String mainId) {
        JdbcTemplate jdbc = new JdbcTemplate(DbIdentifier.dataSource(connInfo));
        String sql = "select * from " + table(connInfo, config.getMainTable())
                + " where " + quote(config.getMainColumn()) + " = ?";
        List<Map<String, Object>> rows = jdbc.queryForList(sql, mainId);
        if (rows.isEmpty()) {
            throw new MainInfoNotFoundException(String.format("主表[%s]中[%s=%s]的记录不存在",
                    config.getMainTable(), config.getMainColumn(), mainId));
        }
        return loadByMainInfo(config, connInfo, rows.get(0));
    }

    public Map<String, Object> loadByMainInfo(LoadConfig config, DbConnInfo connInfo, Map<String, Object> mainInfo) {
        JdbcTemplate jdbc = new JdbcTemplate(DbIdentifier.dataSource(connInfo));
        Map<String, Object> record = new LinkedHashMap<>();
        record.put(config.getMainTable(), new LinkedHashMap<>(mainInfo));
        if (config.getTables() != null) {
            for (LoadConfig.TableConfig t : config.getTables()) {
                String ref = (t.getRefColumn() == null || t.getRefColumn().isBlank())
                        ? config.getMainColumn() : t.getRefColumn();
                Object refValue = mainInfo.get(ref);
                List<Map<String, Object>> rows = new ArrayList<>();
                if (refValue != null) {
                    String sql = "select * from " + table(connInfo, t.getName())
                            + " where " + quote(t.getColumn()) + " = ?";
                    if (t.getOrderBy() != null && !t.getOrderBy().isBlank()) {
                        sql += " order by " + quote(t.getOrderBy());
                    }
                    rows = jdbc.queryForList(sql, refValue);
                }
                record.put(t.getName(), rows);
            }
        }
        String hc = config.getHospitalColumn();
        if (hc != null && !hc.isBlank() && mainInfo.get(hc) != null) {
            HospitalIdProvider provider = hospitalIdProvider.getIfAvailable();
            Integer hid = provider == null ? null : provider.getIdByCode(String.valueOf(mainInfo.get(hc)));
            if (hid != null) {
                record.put(HOSPITAL_ID_KEY, hid);
            }
        }
        return record;
    }

    public List<Map<String, Object>> selectBySql(String sql) {
        return jdbc().queryForList(sql);
    }

    /**
     * The single value of the query as a number; dates give epoch milliseconds.
     */
    public Long maxBySql(String sql) {
        List<Object> values = jdbc().queryForList(sql, Object.class);
        Object value = values.isEmpty() ? null : values.get(0);
        return value == null ? null : DataTypeUtil.castToTimestamp(value);
    }

    public int countBySql(String sql) {
        Number count = jdbc().queryForObject(sql, Number.class);
        return count == null ? 0 : count.intValue();
    }

    private static JdbcTemplate jdbc() {
        DataSource ds = DbIdentifier.currentDataSource();
        return new JdbcTemplate(ds);
    }

    private static String table(DbConnInfo connInfo, String table) {
        String db = connInfo.getDatabase();
        return (db == null || db.isBlank()) ? quote(table) : quote(db) + "." + quote(table);
    }

    static String quote(String name) {
        if (name == null || name.isBlank() || name.contains("`")) {
            throw new IllegalArgumentException("非法的表名或字段名: " + name);
        }
        return "`" + name.trim() + "`";
    }
}
