/*
 * Carries one hospital-event row within a project, with its IDs and display names; Lombok
 * generates the accessors and toString.
 */
package com.syrotro.station.metadata.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class HospitalEventVo {

    private Integer id;

    private Integer projectId;

    private Integer hospitalId;

    private String hospitalName;

    private Integer eventId;

    private String eventName;

}
