/*
 * Maps one row of research_field_ext_info, which attaches an extended property and a display label
 * to one field within a domain name, scoped by project, event and hospital and ordered by
 * position. FIELD_EXT_CACHE is a public key name for caching these rows; nothing in this class
 * reads it.
 */
package com.syrotro.station.research.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 字段属性配置
 **/
@Table(name = "research_field_ext_info")
@Getter
@Setter
public class FieldExtInfo extends BaseDto {
    public static final String FIELD_EXT_CACHE = "METADATA:FIELDEXT";
    private static final long serialVersionUID = 6590403888190570616L;
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @IsNotNull
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;
    /**
     * eventId and hospitalId default to 0 rather than the -1 used for projectId, so a row inserted
     * without them stores 0.
     */
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @IsNotNull
    @DefaultValue("0")
    @ColumnComment("事件ID")
    private Integer eventId;
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @IsNotNull
    @DefaultValue("0")
    @ColumnComment("医院ID")
    private Integer hospitalId;
    /**
     * position is NOT NULL and defaults to 1, so rows saved without an explicit order all share
     * position 1.
     */
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @IsNotNull
    @DefaultValue("1")
    @ColumnComment("排序值")
    private Integer position;
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @IsNotNull
    @ColumnComment("分组域名")
    @Index
    private String domainName;
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @IsNotNull
    @ColumnComment("字段名")
    private String fieldName;
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @IsNotNull
    @ColumnComment("字段中文名")
    private String label;
    /**
     * extProp is a NOT NULL VARCHAR(100) string; the FieldExtProp enum lists names such as
     * sensitive or unexport, but nothing here restricts the column to those values.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @IsNotNull
    @ColumnComment("字段扩展属性")
    private String extProp;
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 1000)
    @ColumnComment("扩展属性补充配置")
    private String extJson;


}
