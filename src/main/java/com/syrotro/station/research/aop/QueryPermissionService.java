/*
 * Looks up the data scope a user holds within one project.
 */
package com.syrotro.station.research.aop;

import org.easydoc.elasticsearch.search.DataScope;

public interface QueryPermissionService {

    DataScope dataPermissionsInProject(String userId, Integer projectId);
}
