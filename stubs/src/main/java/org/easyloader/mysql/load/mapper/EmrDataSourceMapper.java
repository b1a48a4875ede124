// Replacement for the maker's library org.easyloader (not available here): written from this project's calls.
package org.easyloader.mysql.load.mapper;

import java.util.List;

import lombok.Data;

import org.easyloader.mysql.dds.DbIdentifier;
import org.easyloader.mysql.load.HospitalInfo;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Queries on the EMR database set on this thread with {@link DbIdentifier#setIdentifierInfo}.
 * It is a plain bean, not a MyBatis mapper, because its connection changes with the thread while
 * the MyBatis mappers run on the program's own database.
 * <p>
 * Hospital rows are read from the table {@code hospital} of the given database, whose columns are
 * the snake_case names of {@link HospitalInfo}'s properties; hospitals
 * outside the union have {@code is_union = 0}.
 */
@Component
public class EmrDataSourceMapper {

    private static final String SYSTEM_SCHEMAS =
            "('information_schema','mysql','performance_schema','sys')";

    /**
     * Tables of a database with their comments.
     */
    public List<EmrTable> tablesByDatabase(String database) {
        return jdbc().query("select table_name as table_name, table_comment as table_display_name "
                        + "from information_schema.tables where table_schema = ? order by table_name",
                new BeanPropertyRowMapper<>(EmrTable.class), database);
    }

    /**
     * Columns of all tables of a database with their comments, types and positions.
     */
    public List<EmrField> findAllFieldsInDatabase(String database) {
        return jdbc().query("select table_name as table_name, column_name as field_name, "
                        + "column_comment as field_display_name, ordinal_position as display_order, "
                        + "data_type as data_type from information_schema.columns where table_schema = ? "
                        + "order by table_name, ordinal_position",
                new BeanPropertyRowMapper<>(EmrField.class), database);
    }

    /**
     * Databases of the instance whose names match the rule (a SQL LIKE pattern); all user
     * databases when the rule is blank.
     */
    public List<String> selectAllDatabases(String instanceRule) {
        if (instanceRule == null || instanceRule.isBlank()) {
            return jdbc().queryForList("select schema_name from information_schema.schemata "
                    + "where schema_name not in " + SYSTEM_SCHEMAS + " order by schema_name", String.class);
        }
        return jdbc().queryForList("select schema_name from information_schema.schemata "
                + "where schema_name like ? and schema_name not in " + SYSTEM_SCHEMAS
                + " order by schema_name", String.class, instanceRule.trim());
    }

    /**
     * Hospitals whose id is above the given one, in id order.
     */
    public List<HospitalInfo> selectFreshHospitals(String database, Integer hospitalId) {
        return jdbc().query("select * from " + quote(database) + ".hospital where id > ? order by id",
                new BeanPropertyRowMapper<>(HospitalInfo.class), hospitalId == null ? 0 : hospitalId);
    }

    /**
     * Ids of the hospitals outside the union.
     */
    public List<Integer> selectNotUnionHospitals(String database) {
        return jdbc().queryForList("select id from " + quote(database) + ".hospital where is_union = 0",
                Integer.class);
    }

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(DbIdentifier.currentDataSource());
    }

    private static String quote(String name) {
        if (name == null || name.isBlank() || name.contains("`")) {
            throw new IllegalArgumentException("非法的数据库名: " + name);
        }
        return "`" + name.trim() + "`";
    }

    @Data
    public static class EmrTable {
        private String tableName;
        private String tableDisplayName;
    }

    @Data
    public static class EmrField {
        private String tableName;
        private String fieldName;
        private String fieldDisplayName;
        private Integer displayOrder;
        private String dataType;
    }
}
