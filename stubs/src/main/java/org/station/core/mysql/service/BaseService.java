// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.mysql.service;

import org.station.core.mysql.model.BaseEntity;

/**
 * Service of a table keyed by a generated string id.
 */
public class BaseService<T extends BaseEntity> extends SimpleService<T, String> {
}
