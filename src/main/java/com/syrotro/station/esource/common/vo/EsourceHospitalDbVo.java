/*
 * Hospital database model extended with database, host, port and hospital name; the copy
 * constructor fills every property the source shares by name and leaves the rest null.
 */
package com.syrotro.station.esource.common.vo;

import com.syrotro.station.esource.common.model.EsourceHospitalDb;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

@Getter
@Setter
public class EsourceHospitalDbVo extends EsourceHospitalDb {

    private String dbDatabase;

    private String dbHost;

    private String dbPort;

    private String hospitalName;

    public EsourceHospitalDbVo() {
    }

    public EsourceHospitalDbVo(EsourceHospitalDb source) {
        BeanUtils.copyProperties(source, this);
    }
}
