/*
 * Describes one scoring scale in table metadata_scale_config. Each scale has a code that doubles
 * as its dictionary code, a display name, and the text held in scriptBody. All three columns are
 * marked @IsNotNull and none has a default, so every insert must set each of them.
 */
package com.syrotro.station.metadata.model;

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

import org.station.core.mysql.model.BaseDto;

/**
 * <p>量表配置表</p>
 */
@Table(name = "metadata_scale_config")
@TableComment("量表配置表")
public class ScaleConfig extends BaseDto {
    private static final long serialVersionUID = -5018211222356015567L;

    /**
     * The name is backtick-quoted in the generated SQL because CODE is a MySQL keyword. The column
     * is indexed for lookups by code.
     */
    @Column(name = "`code`")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("量表编码，同时作为其字典编码")
    @IsNotNull
    @Index
    @Getter
    @Setter
    private String code;

    /**
     * The name is backtick-quoted for the same reason, since NAME is also a MySQL keyword.
     */
    @Column(name = "`name`")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @ColumnComment("量表名称")
    @IsNotNull
    @Getter
    @Setter
    private String name;

    /**
     * Up to 3000 characters and required. No explicit column name is given, so the name is derived
     * from the field.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 3000)
    @ColumnComment("量表计分规则脚本ID")
    @IsNotNull
    @Getter
    @Setter
    private String scriptBody;
}
