// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.auth;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The signed-in account, kept in Redis under its token.
 */
@Getter
@Setter
public class AppUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Seconds a session stays valid after its last request. */
    public static final long SESSION_SECONDS = 1800L;

    private String id;
    private String userName;
    private String realName;
    private Integer userType;
    private String phone;
    private String token;

    /** The Redis key of the session of a token. */
    public static String cacheKeyOf(String token) {
        return "TOKEN:" + token;
    }

    /** The Redis key of this session. */
    public String cacheKey() {
        return cacheKeyOf(token);
    }
}
