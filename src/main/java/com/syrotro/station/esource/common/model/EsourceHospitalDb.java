/*
 * Maps a link row in esource_hospital_db that pairs a hospital id with an EMR database id, plus an
 * optional remark.
 */
package com.syrotro.station.esource.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;

import javax.persistence.Column;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Table(name = "esource_hospital_db")
@TableComment("医院emr库关系表")
public class EsourceHospitalDb extends BaseDto {

    /**
     * Both ids are required. No unique key is declared over the pair, so the schema itself does
     * not stop the same link from being stored twice.
     */
    @Column
    @ColumnType(length = 50)
    @IsNotNull
    @ColumnComment("医院ID")
    @Getter
    @Setter
    private Integer hospitalId;

    @Column
    @ColumnType(length = 50)
    @IsNotNull
    @ColumnComment("EMR库ID")
    @Getter
    @Setter
    private Integer emrDbId;

    @Column
    @ColumnType(length = 50)
    @ColumnComment("备注")
    @Getter
    @Setter
    private String remark;

}
