// Replacement for the maker's library org.easyloader (not available here): written from this project's calls.
package org.easyloader.mysql.dds;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Connection details of one hospital EMR database (a MySQL/MariaDB schema).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DbConnInfo {

    private String host;

    private String port;

    private String database;

    private String userName;

    private String password;

    /**
     * JDBC URL of this database; the MariaDB driver also speaks to MySQL servers.
     */
    public String jdbcUrl() {
        String p = (port == null || port.isBlank()) ? "3306" : port.trim();
        String db = database == null ? "" : database;
        return "jdbc:mariadb://" + host + ":" + p + "/" + db;
    }

    /**
     * Key of the pooled data source for these details; the password is part of it, so details
     * whose password was changed get a new pool rather than one signed in with the old password.
     */
    public String poolKey() {
        return userName + ":" + password + "@" + host + ":" + port + "/" + database;
    }
}
