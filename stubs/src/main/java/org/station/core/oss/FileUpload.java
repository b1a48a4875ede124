// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.oss;

/**
 * A stored file: its original name, its stored name and the link to it.
 */
public record FileUpload(String name, String fileName, String link) {
}
