/*
 * Maps a table configuration row in esource_emr_table, holding a table name, display name, display
 * order and remark; the actable annotations define the columns and their lengths.
 */
package com.syrotro.station.esource.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Unique;

import javax.persistence.Column;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Table(name = "esource_emr_table")
@TableComment("EMR数据表配置")
public class EsourceEmrTable extends BaseDto {

    /**
     * Unique and not null, so each table name has exactly one configuration row.
     */
    @Column
    @Unique("table_name")
    @IsNotNull
    @ColumnType(length = 100)
    @ColumnComment("表名称")
    @Getter
    @Setter
    private String tableName;

    @Column
    @ColumnType(length = 500)
    @ColumnComment("中文名称")
    @Getter
    @Setter
    private String tableDisplayName;

    /**
     * This is an Integer with no not-null annotation, so a row may leave the order empty.
     */
    @Column(name = "display_order")
    @ColumnComment("排序")
    @Getter
    @Setter
    private Integer displayOrder;

    @Column
    @ColumnType(length = 500)
    @ColumnComment("备注说明")
    @Getter
    @Setter
    private String remark;
}
