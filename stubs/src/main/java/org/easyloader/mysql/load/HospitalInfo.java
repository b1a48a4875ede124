// Replacement for the maker's library org.easyloader (not available here): written from this project's calls.
package org.easyloader.mysql.load;

import java.util.Date;

import lombok.Data;

/**
 * One hospital row of a source business database (see EmrDataSourceMapper).
 */
@Data
public class HospitalInfo {

    private Integer id;

    private Integer pid;

    private String title;

    private Integer hospitalLevel;

    private Integer stype;

    private Integer htype;

    private String lat;

    private String lng;

    private Boolean productSecEnabled;

    private Boolean productNgEnabled;

    private Date serviceStartTime;

    private Date serviceEndTime;

    private String provName;

    private String provCode;

    private String cityName;

    private String cityCode;

    private String areaName;

    private String areaCode;
}
