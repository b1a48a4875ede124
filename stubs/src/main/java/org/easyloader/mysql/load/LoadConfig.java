// Replacement for the maker's library org.easyloader (not available here): written from this project's calls.
package org.easyloader.mysql.load;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * How the rows of one EMR record are read; kept as JSON in the project's source load config.
 * <p>
 * A record is one row of {@code mainTable}, found by {@code mainColumn}; its {@code tables} are
 * the rows of other tables whose {@code column} equals the main row's {@code refColumn} (the main
 * column when blank). {@code createColumn}/{@code modifyColumn} and their types (DATE, BIGINT,
 * EPOCHSECOND) drive the incremental pushes. When {@code hospitalColumn} is set, its value in the
 * main row is a hospital code that is turned into the record's hospital id.
 * <pre>
 * {"mainTable":"emr_history","mainColumn":"id","createColumn":"create_time",
 *  "createColumnType":"DATE","modifyColumn":"update_time","modifyColumnType":"DATE",
 *  "pageSize":500,"poolSize":4,"hospitalColumn":"hospital_code",
 *  "tables":[{"name":"emr_lab","column":"history_id"}]}
 * </pre>
 */
@Getter
@Setter
public class LoadConfig {

    private String mainTable;

    private String mainColumn;

    private String createColumn;

    private String createColumnType;

    private String modifyColumn;

    private String modifyColumnType;

    private Integer pageSize = 500;

    private Integer poolSize = 4;

    private String hospitalColumn;

    private List<TableConfig> tables = new ArrayList<>();

    /**
     * The main table followed by the related tables.
     */
    public Set<String> allTableNames() {
        Set<String> names = new LinkedHashSet<>();
        if (mainTable != null) {
            names.add(mainTable);
        }
        if (tables != null) {
            for (TableConfig t : tables) {
                if (t.getName() != null) {
                    names.add(t.getName());
                }
            }
        }
        return names;
    }

    /**
     * A table related to the main table.
     */
    @Getter
    @Setter
    public static class TableConfig {

        private String name;

        /**
         * Column of this table holding the main row's value.
         */
        private String column;

        /**
         * Column of the main row; the main column when blank.
         */
        private String refColumn;

        /**
         * Optional column to order the rows by.
         */
        private String orderBy;
    }
}
