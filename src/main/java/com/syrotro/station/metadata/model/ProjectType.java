/*
 * Pairs each project kind with a fixed integer code: 1, 2 or 3.
 */
package com.syrotro.station.metadata.model;

import lombok.Getter;

public enum ProjectType {
    DISEASE(1),
    RESEARCH(2),
    TEMPLATE(3),;

    @Getter
    private final int type;


    ProjectType(int type) {
        this.type = type;
    }

}
