/*
 * Maps one row of the metadata_china_dic table to a serializable bean holding a code, a parent
 * code and a display name, with Lombok generating the getters and setters. The actable annotations
 * describe the MySQL columns: code and parent are each indexed and limited to 63 characters, and
 * all three are declared not null. Null fields are left out when Jackson writes the bean as JSON,
 * so a partly filled object serializes only what was set.
 */
package com.syrotro.station.metadata.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseIdDto;

/**
 * <h1>中国地图数据字典</h1>
 */
@Table(name = "metadata_china_dic")
@TableComment("中国地图省市区镇乡街道地图编码表")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class ChinaDic extends BaseIdDto {
    private static final long serialVersionUID = 1L;

    /**
     * 父级编码
     */
    @Index
    @IsNotNull
    @Column(name = "`parent`")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("父级编码")
    private String parent;

    /**
     * 编码
     */
    @Index
    @IsNotNull
    @Column(name = "`code`")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("编码")
    private String code;

    /**
     * 名称
     */
    @IsNotNull
    @Column(name = "`name`")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 300)
    @ColumnComment("名称")
    private String name;
}
