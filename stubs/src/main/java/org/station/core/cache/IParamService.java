// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.cache;

/**
 * Reads a system parameter's value by its code; implemented by the program's parameter service.
 */
public interface IParamService {
    String getValue(String code);
}
