// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.security;

/**
 * Kinds of account, stored in sys_user.user_type.
 */
public enum AppUserType {
    /** An ordinary user, e.g. one created for a project. */
    USER(0),
    /** A system administrator. */
    SYS(1),
    /** A database manager (index administration). */
    DBM(2),
    /** A client program. */
    CLIENT(3);

    private final int value;

    AppUserType(int value) {
        this.value = value;
    }

    public Integer value() {
        return value;
    }
}
