/*
 * Links a domain id to a field id and gives the link a position, one row per link in
 * metadata_domain_field. Nothing in this class checks that the ids exist or that a pair appears
 * only once.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * <h1>分组域字段关联表</h1>
 */
@Entity
@Table(name = "metadata_domain_field")
@Getter
@Setter
public class MetaDomainField extends BaseDto {
    private static final long serialVersionUID = -4480174276359036034L;

    /**
     * Indexed, so the links of one domain can be read without scanning the table; the actable
     * default is -1, while columnDefinition declares no default.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL COMMENT '分组域ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue(value = "-1")
    @ColumnComment("分组域ID")
    @Index
    private Integer domainId;

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL COMMENT '字段ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue(value = "-1")
    @ColumnComment("字段ID")
    private Integer fieldId;

    /**
     * Defaults to 1 in both column descriptions when no value is given.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '1' COMMENT '排序值'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue(value = "1")
    @ColumnComment("排序值")
    private Integer position;
}
