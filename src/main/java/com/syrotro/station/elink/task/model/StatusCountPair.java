/*
 * Holds one status and its row count from the batch status query.
 */
package com.syrotro.station.elink.task.model;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class StatusCountPair {
    private Integer status;
    private Integer count;
}
