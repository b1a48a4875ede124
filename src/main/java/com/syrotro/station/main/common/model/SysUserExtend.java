/*
 * Stores extra per-user settings as key-value rows in sys_user_extend. userId ties a row to a
 * user, extProp says which setting the row holds, and extValue holds the value as text. The int
 * constants at the end name the extProp kinds 1 to 3, with 0 as the column default.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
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
 * 用户扩展信息设置
 */
@TableComment("用户扩展信息设置")
@Table(name="sys_user_extend")
public class SysUserExtend extends BaseDto {
    private static final long serialVersionUID = 1L;

    /**
     * Indexed so a user's rows can be found without a full scan; the column is 40 characters long.
     */
    @Column
    @ColumnComment("用户ID")
    @IsNotNull
    @Index
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length=40)
    @Getter
    @Setter
    private String userId;

    /**
     * Chooses how extValue is read, for example 1 for an expiry time; 0 is the default and has no
     * constant.
     */
    @Column
    @ColumnComment("扩展类型")
    @IsNotNull
    @DefaultValue("0")
    @ColumnType(MySqlTypeConstant.INT)
    @Getter
    @Setter
    private Integer extProp;

    /**
     * Each value is kept as a string of up to 511 characters, so times and other types must be
     * converted by callers.
     */
    @Column
    @ColumnComment("值")
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length=511)
    @Getter
    @Setter
    private String extValue;

    //过期时间
    public static final int expire_time_prop = 1;
    //最后登录时间
    public static final int last_login_time = 2;
    //最后一次修改密码的时间
    public static final int last_reset_pass_time = 3;

}
