// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.mysql.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Common columns of a table row: status (logic delete), who and when created and modified.
 */
public interface IBaseDto extends Serializable {
    Integer NORMAL = 1;
    Integer DELETED = 0;

    Integer getStatus();

    void setStatus(Integer status);

    Date getCreateTime();

    void setCreateTime(Date createTime);

    String getCreateUser();

    void setCreateUser(String createUser);

    Date getModifyTime();

    void setModifyTime(Date modifyTime);

    String getModifyUser();

    void setModifyUser(String modifyUser);
}
