// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.auth;

import org.station.core.security.AppUserType;

/**
 * The account of the request being served (set by the token filter for the request's thread).
 */
public final class CurrentUser {
    private static final ThreadLocal<AppUserInfo> HOLDER = new ThreadLocal<>();

    private CurrentUser() {
    }

    public static void set(AppUserInfo user) {
        if (user == null) {
            HOLDER.remove();
        } else {
            HOLDER.set(user);
        }
    }

    public static AppUserInfo getAccount() {
        return HOLDER.get();
    }

    public static AppUserInfo getAccountNonNull() {
        AppUserInfo user = HOLDER.get();
        if (user == null) {
            throw new UnauthorizedException("未登录或登录已过期");
        }
        return user;
    }

    public static String getUserIdNonNull() {
        return getAccountNonNull().getId();
    }

    private static boolean isType(AppUserType type) {
        AppUserInfo user = HOLDER.get();
        return user != null && type.value().equals(user.getUserType());
    }

    public static boolean isSysAccount() {
        return isType(AppUserType.SYS);
    }

    public static boolean isClientAccount() {
        return isType(AppUserType.CLIENT);
    }

    public static void sysAccountRequired() {
        getAccountNonNull();
        if (!isSysAccount()) {
            throw new ForbiddenException("需要系统管理员账号");
        }
    }

    /**
     * A database manager or a system administrator.
     */
    public static void dbmAccountRequired() {
        getAccountNonNull();
        if (!isSysAccount() && !isType(AppUserType.DBM)) {
            throw new ForbiddenException("需要数据库管理员账号");
        }
    }

    /** No account, or the token is unknown: answered with 401. */
    public static class UnauthorizedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public UnauthorizedException(String message) {
            super(message);
        }
    }

    /** The account may not do this: answered with 403. */
    public static class ForbiddenException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ForbiddenException(String message) {
            super(message);
        }
    }
}
