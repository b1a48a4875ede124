// Replacement for the maker's library org.easyloader (not available here): written from this project's calls.
package org.easyloader.mysql.load;

/**
 * Gives the load configuration of a source (disease) type.
 */
public interface LoadConfigFactory {

    LoadConfig instantByType(String type);
}
