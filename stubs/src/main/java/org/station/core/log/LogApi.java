// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.log;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsAutoIncrement;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * One logged API call (see ApiLog).
 */
@Getter
@Setter
@Table(name = "sys_log_api")
@TableComment("接口访问日志")
public class LogApi implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column
    @IsAutoIncrement
    @GeneratedValue(generator = "JDBC")
    @ColumnType(MySqlTypeConstant.BIGINT)
    private Long id;

    @Column
    @ColumnType(length = 200)
    @ColumnComment("日志标题")
    private String title;

    @Column
    @ColumnType(length = 255)
    @ColumnComment("请求地址")
    private String requestUri;

    @Column
    @ColumnType(length = 10)
    @ColumnComment("请求方法")
    private String method;

    @Column
    @ColumnType(length = 255)
    @ColumnComment("处理方法")
    private String methodName;

    @Column
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("请求参数")
    private String params;

    @Column
    @ColumnType(length = 64)
    @ColumnComment("客户端IP")
    private String remoteIp;

    @Column
    @ColumnType(length = 500)
    @ColumnComment("用户代理")
    private String userAgent;

    @Column
    @ColumnComment("耗时(ms)")
    private Long time;

    @Column
    @ColumnType(length = 500)
    @ColumnComment("异常信息")
    private String error;

    @Column
    @ColumnType(length = 100)
    @ColumnComment("服务名")
    private String serviceId;

    @Column
    @ColumnType(length = 100)
    @ColumnComment("服务器名")
    private String serverHost;

    @Column
    @ColumnType(length = 64)
    @ColumnComment("服务器IP")
    private String serverIp;

    @Column
    @ColumnType(length = 40)
    @ColumnComment("操作人")
    private String createUser;

    @Column
    @ColumnType(MySqlTypeConstant.DATETIME)
    @ColumnComment("创建时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
}
