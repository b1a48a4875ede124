/*
 * Maps one row of research_chart_user_config: a Lombok-accessed entity holding a project ID, a
 * chart configuration ID, a display name, a sort position and the fields of a time-range filter.
 * It has no logic beyond accessors, and each column is declared both by JPA columnDefinition and
 * by actable type, default and comment annotations.
 */
package com.syrotro.station.research.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Entity
@Table(name = "research_chart_user_config")
public class ChartUserConfig extends BaseDto {

    private static final long serialVersionUID = 2154799165799679532L;

    /**
     * String names of three time-range modes. Nothing in this class reads them, and searchType is
     * a free VARCHAR(32), so matching the two is left to callers.
     */
    public final static String ALL = "all";
    public final static String DATE_RANGE = "dateRange";
    public final static String RECENT_MONTHS = "recentMonths";

    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    @Getter
    @Setter
    private Integer projectId;

    /**
     * Both IDs default to -1 in the schema and are indexed, so rows can be looked up by project or
     * by chart configuration.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '图表配置ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("图表配置ID")
    @Index
    @Getter
    @Setter
    private Integer configId;

    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '图表名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("图表名称")
    @Getter
    @Setter
    private String name;

    /**
     * Per the column comment, positions sort in ascending order; the schema default is 1.
     */
    @Column(nullable = false,columnDefinition = "int(10) NOT NULL DEFAULT '1' COMMENT '排序位置'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("1")
    @ColumnComment("排序位置-从小到大排列")
    @Getter
    @Setter
    private Integer position;

    @Column(columnDefinition = "VARCHAR(32) COMMENT '时间范围限制条件参数'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("时间范围限制条件参数")
    @Getter
    @Setter
    private String searchType;

    /**
     * Count of recent months, defaulting to 12 in the schema; nullable, unlike the ID and position
     * columns.
     */
    @Column(columnDefinition = "int(10) DEFAULT '12' COMMENT '最近几个月'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("12")
    @ColumnComment("最近几个月")
    @Getter
    @Setter
    private Integer searchMonths;

    /**
     * Start and end dates are stored as strings of up to 32 characters, so the database does not
     * check their format.
     */
    @Column(columnDefinition = "VARCHAR(32) COMMENT '开始时间'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("开始时间")
    @Getter
    @Setter
    private String startDate;

    @Column(columnDefinition = "VARCHAR(32) COMMENT '结束时间'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("结束时间")
    @Getter
    @Setter
    private String endDate;


}
