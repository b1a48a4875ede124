// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.mysql.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Date;

import javax.persistence.Column;

import lombok.Getter;
import lombok.Setter;

/**
 * A row with an auto increment integer key and the common columns. A new row (or query) starts
 * with status NORMAL, so rows the mapper inserts directly are live and queries by entity match
 * live rows unless they set another status.
 */
@Getter
@Setter
public class BaseDto extends BaseIdDto implements IBaseDto {
    private static final long serialVersionUID = 1L;

    @Column
    @IsNotNull
    @DefaultValue("1")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("状态:1-正常,0-删除")
    private Integer status = NORMAL;

    @Column
    @ColumnType(MySqlTypeConstant.DATETIME)
    @ColumnComment("创建时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;

    @Column
    @ColumnType(length = 40)
    @ColumnComment("创建人")
    private String createUser;

    @Column
    @ColumnType(MySqlTypeConstant.DATETIME)
    @ColumnComment("修改时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date modifyTime;

    @Column
    @ColumnType(length = 40)
    @ColumnComment("修改人")
    private String modifyUser;
}
