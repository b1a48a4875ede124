/*
 * Two processing kinds, GLOBAL and MAPPING, carrying the numeric codes 1 and 2.
 */
package com.syrotro.station.elink.model;

public enum ProcessType {
    GLOBAL(1), MAPPING(2);

    public final int type;

    ProcessType(int type) {
        this.type = type;
    }
}
