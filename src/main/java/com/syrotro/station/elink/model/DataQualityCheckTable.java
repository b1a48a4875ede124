/*
 * Maps a grouped data quality rule configuration to the etl_dq_check_table table, scoped by
 * project ID, event ID and domain name, and turns its switches into check rules. As a
 * CheckRuleProducer, rules passes each enabled rule to the caller's consumer, building it with
 * CheckerFactory. History completeness is the only switch here, so at most one rule is produced.
 */
package com.syrotro.station.elink.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;
import com.syrotro.station.elink.qa.DQCheckRule;
import com.syrotro.station.elink.qa.checks.CheckerFactory;

import java.util.Objects;
import java.util.function.Consumer;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 数据质控规则（分组）
 */
@Getter
@Setter
@Table(name = "etl_dq_check_table")
@TableComment("数据质控规则（分组）")
public class DataQualityCheckTable extends BaseDto implements CheckRuleProducer {
    private static final long serialVersionUID = 7014039365637389022L;

    /**
     * -1 is the default when no project is given; the column has its own index and is also the
     * first column of eventId's composite index.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;

    /**
     * project_event_idx covers (project_id, event_id) in that order, so it can also serve lookups
     * by project alone.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    @Index(value = "project_event_idx", columns = {"project_id", "event_id"})
    private Integer eventId;

    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '分组域名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("分组域名")
    private String domainName;

    /**
     * Stored as a nullable tinyint, so this field can be null as well as true or false.
     */
    @Column(columnDefinition = "tinyint DEFAULT '0' COMMENT '病史完整性'")
    @ColumnType(MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("病史完整性")
    private Boolean historyCompleteness;

    /**
     * Has no default; rules passes it through checkThreshold before using it.
     */
    @Column(columnDefinition = "int(10) COMMENT '病史完整性阈值'")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("病史完整性阈值")
    private Integer historyCompletenessThreshold;


    /**
     * Adds one history-completeness rule, built from the threshold and domainName, only when the
     * switch is on and the threshold passes checkThreshold; otherwise csr receives nothing.
     */
    @Override
    public void rules(Consumer<DQCheckRule> csr) {
        // Objects.equals(true, ...) treats a null switch as off instead of throwing while unboxing
        // it.
        if (Objects.equals(true, historyCompleteness) && checkThreshold(historyCompletenessThreshold)) {
            csr.accept(CheckerFactory.measureHistoryCompleteness(historyCompletenessThreshold, domainName));
        }
    }
}
