/*
 * Maps an instance row in esource_instance holding connection settings (host, port, user,
 * password), a matching rule, a primary flag and a remark. No field carries a not-null annotation,
 * so every column accepts null.
 */
package com.syrotro.station.esource.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;

import javax.persistence.Column;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Table(name = "esource_instance")
@TableComment("数据仓库实例")
public class EsourceInstance extends BaseDto {

    @Column()
    @ColumnType(length = 50)
    @ColumnComment("地址")
    @Getter
    @Setter
    private String dbHost;

    /**
     * The port is kept as text of up to ten characters rather than as a number.
     */
    @Column()
    @ColumnType(length = 10)
    @ColumnComment("端口")
    @Getter
    @Setter
    private String dbPort;

    @Column()
    @ColumnType(length = 20)
    @ColumnComment("账号")
    @Getter
    @Setter
    private String dbUser;

    @Column()
    @ColumnType(length = 20)
    @ColumnComment("密码")
    @Getter
    @Setter
    private String dbPassword;

    @Column()
    @ColumnType(length = 20)
    @ColumnComment("实例匹配规则")
    @Getter
    @Setter
    private String instanceRule;

    /**
     * The default of 2 is a column default that applies when an insert omits this column; a newly
     * constructed object still holds null here until it is set.
     */
    @Column()
    @ColumnType(length = 10)
    @ColumnComment("默认实例标志")
    @DefaultValue("2")
    @Getter
    @Setter
    private Integer primaryFlag;

    @Column()
    @ColumnType(length = 50)
    @ColumnComment("备注")
    @Getter
    @Setter
    private String remark;
}
