// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.security;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Values of the request being served.
 */
public final class RequestHelper {
    public static final String PROJECT_HEADER = "X-Project-Id";
    public static final String HOSPITAL_HEADER = "X-Hospital-Id";

    private RequestHelper() {
    }

    public static HttpServletRequest request() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs) {
            return attrs.getRequest();
        }
        return null;
    }

    /**
     * An integer header of the request; null when absent or not a number.
     */
    public static Integer intHeader(String name) {
        HttpServletRequest request = request();
        if (request == null) {
            return null;
        }
        String value = request.getHeader(name);
        return StringUtils.isNumeric(value) ? Integer.valueOf(value) : null;
    }

    public static Integer hospitalIdFromRequest() {
        return intHeader(HOSPITAL_HEADER);
    }
}
