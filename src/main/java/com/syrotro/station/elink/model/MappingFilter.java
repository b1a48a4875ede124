/*
 * Persistent entity for the etl_mapping_filter table, holding the filter condition SQL plus limits
 * and options for pushing mapped data. basicSql turns the stored Base64 condition back into plain
 * SQL.
 */
package com.syrotro.station.elink.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Base64;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;

/**
 * MappingFilter
 * 数据映射过滤条件
 */
@Getter
@Setter
@Entity
@Table(name = "etl_mapping_filter")
@TableComment(value = "数据映射过滤条件")
public class MappingFilter extends BaseDto {
    private static final long serialVersionUID = -8058380374891087647L;

    /**
     * Holds the condition SQL in Base64 form; read it through basicSql.
     */
    @Column(columnDefinition = "varchar(500) DEFAULT '' COMMENT '条件sql'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @DefaultValue("")
    @ColumnComment("条件sql")
    private String conSql;

    @Column(columnDefinition = "int(11) DEFAULT '-1' COMMENT '原始数据ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("推送总量限制")
    private Integer totalLimit;

    /**
     * Has no default, so it stays NULL unless set.
     */
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("是否覆盖更新数据")
    private Integer mergeType;

    /**
     * Target hospital for redirected data, 0 by default.
     */
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("0")
    @ColumnComment("将数据重定向到指定医院")
    private Integer redirectHospital;

    /**
     * The condition SQL is stored Base64-encoded; returns it decoded, or an empty string if unset.
     */
    public String basicSql() {
        // A blank or whitespace-only value yields "" without decoding; an invalid Base64 value
        // makes decode throw IllegalArgumentException.
        if (StringUtils.isNotBlank(conSql)) {
            // Example: "YT0x" decodes to "a=1"; the bytes are read in the platform default
            // charset.
            return new String(Base64.getDecoder().decode(conSql));
        }
        return "";
    }
}
