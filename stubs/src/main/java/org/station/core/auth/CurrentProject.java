// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.auth;

import org.station.core.security.RequestHelper;

/**
 * The project and hospital the request works in, from its headers X-Project-Id and X-Hospital-Id.
 */
public final class CurrentProject {
    private CurrentProject() {
    }

    public static Integer projectId() {
        return RequestHelper.intHeader(RequestHelper.PROJECT_HEADER);
    }

    public static Integer hospitalId() {
        return RequestHelper.hospitalIdFromRequest();
    }
}
