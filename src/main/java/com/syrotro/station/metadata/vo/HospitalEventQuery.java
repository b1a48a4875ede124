/*
 * Holds filter values for hospital-event queries: project, hospital, event and rule IDs, hospital
 * name, dn and fn.
 */
package com.syrotro.station.metadata.vo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HospitalEventQuery {

    private Integer projectId;

    private Integer hospitalId;

    private Integer eventId;

    private String dn;

    private String fn;

    private Integer ruleId;

    private String hospitalName;

}
