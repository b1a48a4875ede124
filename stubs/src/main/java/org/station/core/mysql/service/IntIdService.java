// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.mysql.service;

import org.springframework.lang.NonNull;
import org.station.core.mysql.model.BaseIdDto;
import org.station.core.mysql.model.IBaseDto;

/**
 * Service of a table keyed by an auto increment integer.
 */
public class IntIdService<T extends BaseIdDto> extends SimpleService<T, Integer> {

    /**
     * Inserts the row as created by userId and returns its new id.
     */
    public Integer create(@NonNull T data, String userId) {
        if (data instanceof IBaseDto dto) {
            dto.setCreateUser(userId);
        }
        insertOne(data);
        return data.getId();
    }

    /**
     * Updates the row as modified by userId.
     */
    public void modify(@NonNull T data, String userId) {
        if (data instanceof IBaseDto dto) {
            dto.setModifyUser(userId);
        }
        update(data);
    }
}
