// Replacement for the maker's library org.easyloader (not available here): written from this project's calls.
package org.easyloader.mysql.dds;

/**
 * Resolves the connection details of an EMR database from its configuration.
 */
public interface DbConnInfoFactory {

    DbConnInfo getDbConnInfo(String database);

    DbConnInfo getDbConnInfo(String host, String port, String database);
}
