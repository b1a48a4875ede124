/*
 * Adds host, port, user and password fields to the database model; the copy constructor fills
 * properties from a model by matching name, while the six-argument constructor sets database and
 * remark through inherited setters.
 */
package com.syrotro.station.esource.common.vo;

import com.syrotro.station.esource.common.model.EsourceEmrDb;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

@Getter
@Setter
public class EsourceEmrDbVo extends EsourceEmrDb {

    private String dbHost;

    private String dbPort;

    private String dbUser;

    private String dbPassword;

    public EsourceEmrDbVo() {
    }

    public EsourceEmrDbVo(EsourceEmrDb source) {
        // The four added fields stay null unless the source type has readable properties with the
        // same names.
        BeanUtils.copyProperties(source, this);
    }

    public EsourceEmrDbVo(String dbHost, String dbPort, String dbUser, String dbPassword, String dbDatabase, String remark) {
        this.dbHost = dbHost;
        this.dbPort = dbPort;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        setDbDatabase(dbDatabase);
        setRemark(remark);
    }
}
