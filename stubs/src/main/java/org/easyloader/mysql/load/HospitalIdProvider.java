// Replacement for the maker's library org.easyloader (not available here): written from this project's calls.
package org.easyloader.mysql.load;

/**
 * Maps a hospital code found in EMR rows to the hospital id of this program.
 */
public interface HospitalIdProvider {

    Integer getIdByCode(String code);
}
