// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.log;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One operation of an account, written to the operation log.
 */
@Getter
@Setter
public class UserOperation {
    private String operation;
    private String operateTarget;
    private String targetId;
    private String targetTitle;
    private Integer projectId;
    private Date actedAt;
    private String actor;
    private String actorId;
    private String affectedUser;
    private String affectedUserId;
    private String comment;

    /** The id of the object operated on. */
    public void setId(String id) {
        this.targetId = id;
    }

    public UserOperation targetId(String targetId) {
        this.targetId = targetId;
        return this;
    }

    public UserOperation projectId(Integer projectId) {
        this.projectId = projectId;
        return this;
    }

    public UserOperation comment(String comment) {
        this.comment = comment;
        return this;
    }

    public UserOperation affectedUserId(String affectedUserId) {
        this.affectedUserId = affectedUserId;
        return this;
    }

    public UserOperation affectedUser(String affectedUser) {
        this.affectedUser = affectedUser;
        return this;
    }
}
