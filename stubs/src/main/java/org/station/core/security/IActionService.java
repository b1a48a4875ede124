// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.security;

/**
 * Answers whether an account's roles grant an action; implemented by the program's user service.
 */
public interface IActionService {
    /** Whether one of the account's system roles grants the action. */
    boolean checkByAction(String userId, String action);

    /** Whether one of the account's roles in the project grants the action. */
    boolean checkByActionAndProject(Integer projectId, String userId, String action);
}
