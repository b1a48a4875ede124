/*
 * Maps one row of esource_emr_db, recording a database name under an instance id with an optional
 * remark. The actable annotations on the class and fields define the table, its not-null columns
 * and an index on the name.
 */
package com.syrotro.station.esource.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;

import javax.persistence.Column;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Table(name = "esource_emr_db")
@TableComment("EMR库管理表，从实例自动加载")
public class EsourceEmrDb extends BaseDto {

    @Column
    @IsNotNull
    @ColumnComment("实例ID")
    @Getter
    @Setter
    private Integer instanceId;

    @Column
    @ColumnType(length = 50)
    @IsNotNull
    @ColumnComment("库名称")
    @Index
    @Getter
    @Setter
    private String dbDatabase;

    @Column
    @ColumnType(length = 50)
    @ColumnComment("备注")
    @Getter
    @Setter
    private String remark;

    /**
     * Declared explicitly because the three-argument constructor removes Java's implicit
     * no-argument one.
     */
    public EsourceEmrDb(){
        super();
    }

    /**
     * Sets all three columns in one step; the BaseDto no-argument constructor still runs
     * implicitly, as it does in the other constructor.
     */
    public EsourceEmrDb(Integer instanceId, String dbDatabase, String remark) {
        this.instanceId = instanceId;
        this.dbDatabase = dbDatabase;
        this.remark = remark;
    }
}
