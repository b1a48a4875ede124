/*
 * Extends TerminologyTask with hospital and event fields for query results. It also lets one query
 * type decide whether a user ID is set as the creator or as the leader.
 */
package com.syrotro.station.metadata.vo;

import com.syrotro.station.metadata.model.TerminologyTask;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * 术语治理任务
 * </p>
 */
@Getter
@Setter
public class TerminologyTaskVo extends TerminologyTask {

    private static final long serialVersionUID = -4832944965305538554L;

    private static final int QUERY_FOR_CREATER = 1;

    private static final int QUERY_FOR_LEADER = 2;

    /**
     * 医院编码
     */
    private String hospitalId;

    /**
     * 医院名称
     */
    private String hospitalName;

    /**
     * 事件ID
     */
    private Long eventId;

    /**
     * 事件名称
     */
    private String eventName;


    /**
     * A queryType of 1 sets the creator ID. Any other value, 2 or otherwise, sets the leader ID.
     */
    public void userId(int queryType, String userId) {
        if (QUERY_FOR_CREATER == queryType) {
            setCreaterId(userId);
        } else {
            setLeaderId(userId);
        }
    }

}
