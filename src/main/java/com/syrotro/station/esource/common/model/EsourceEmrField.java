/*
 * Maps a field configuration row in esource_emr_field, keyed by a table name and a field name,
 * with a display name, order, data type, formatter and remark. The table_name/field_name pair
 * carries both an index and a unique constraint, so at most one row exists per exact pair.
 * uniqueName builds a lower-cased text form of the same pair.
 */
package com.syrotro.station.esource.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;

import javax.persistence.Column;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Table(name = "esource_emr_field")
@TableComment("EMR数据表配置")
public class EsourceEmrField extends BaseDto {

    private static final long serialVersionUID = 7903514604898790374L;
    @Column
    @ColumnType(length = 100)
    @IsNotNull
    @Index(value = "idx_table_field", columns = {"table_name", "field_name"})
    @ColumnComment("表名称")
    @Getter
    @Setter
    private String tableName;

    /**
     * The unique key spans both columns, so a field name may repeat across tables but not within
     * one table.
     */
    @Column
    @Unique(columns = {"table_name", "field_name"})
    @IsNotNull
    @ColumnType(length = 100)
    @ColumnComment("字段名称")
    @Getter
    @Setter
    private String fieldName;

    @Column
    @ColumnType(length = 500)
    @ColumnComment("中文名称")
    @Getter
    @Setter
    private String fieldDisplayName;

    @Column
    @ColumnComment("排序")
    @Getter
    @Setter
    private Integer displayOrder;

    @Column
    @ColumnType(length = 100)
    @ColumnComment("数据类型")
    @Getter
    @Setter
    private String dataType;

    @Column
    @ColumnType(length = 100)
    @ColumnComment("格式化方法")
    @Getter
    @Setter
    private String formatter;

    @Column
    @ColumnType(length = 500)
    @ColumnComment("备注说明")
    @Getter
    @Setter
    private String remark;

    /**
     * Joins table and field with a dot and lower-cases the result, so "Patient" and "Name" give
     * "patient.name"; a null part becomes the text "null" through string concatenation.
     */
    public String uniqueName() {
        return (this.tableName + "." + this.fieldName).toLowerCase();
    }
}
