/*
 * Mutable holder for one rule's outcome, filled by the base rule's result method with the rule's
 * metadata, threshold, row counts, violation percentage and a PASS or FAIL status.
 */
package com.syrotro.station.elink.qa;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DQCheckResult {
    private String checkStatus;
    private String context;
    private String category;
    private String subcategory;
    private Integer threshold;

    private String level;
    private String name;
    private String description;

    private Integer numRows;
    private Integer numViolatedRows;
    /**
     * A percentage from 0 to 100, not a fraction.
     */
    private Double pctViolatedRows;

    private String tableName;
    private String fieldName;
}
