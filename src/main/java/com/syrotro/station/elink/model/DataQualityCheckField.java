/*
 * Holds one stored data-quality configuration for a single field, named by domainName and
 * fieldName, and turns it into check rules. Each check has an on/off flag, an integer threshold
 * and, for some checks, extra parameters. rules() tests each check in turn and emits a
 * DQCheckRule, built by CheckerFactory, for every check that is enabled and fully configured. The
 * lowValue and highValue bounds are kept as text and converted to doubles on demand. A bound can
 * be a plain number or a date or datetime, which becomes epoch milliseconds.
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

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.util.DataTypeUtil;
import org.station.core.mysql.model.BaseDto;

@Table(name = "etl_dq_check_field")
@TableComment("数据质控规则（字段）")
public class DataQualityCheckField extends BaseDto implements CheckRuleProducer {

    private static final long serialVersionUID = -3069208771559927200L;

    /**
     * Defaults to -1 rather than null. It is indexed alone, and also together with eventId through
     * project_event_idx.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    @Getter
    @Setter
    private Integer projectId;

    /**
     * Second column of the composite project_event_idx, so lookups by project and event can use
     * one index.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    @Index(value = "project_event_idx", columns = {"project_id", "event_id"})
    @Getter
    @Setter
    private Integer eventId;

    /**
     * Domain and field name default to an empty string, not null, and are passed unchanged into
     * every rule this row produces.
     */
    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '分组域名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("分组域名")
    @Getter
    @Setter
    private String domainName;

    @Column(nullable = false, columnDefinition = "varchar(127) NOT NULL DEFAULT '' COMMENT '字段名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @DefaultValue("")
    @ColumnComment("字段名")
    @Getter
    @Setter
    private String fieldName;

    /**
     * Stored as a tinyint. rules() only treats Boolean.TRUE as enabled, so both null and false
     * switch this check off.
     */
    @Column(columnDefinition = "tinyint DEFAULT '0' COMMENT '字段必要性'")
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("字段必要性")
    @Getter
    @Setter
    private Boolean required;

    /**
     * Nullable with no default. Each check also needs checkThreshold to accept its own threshold
     * before a rule is emitted.
     */
    @Column(columnDefinition = "int(10) COMMENT '字段必要性阈值'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("字段必要性阈值")
    @Getter
    @Setter
    private Integer requiredThreshold;

    @Column(columnDefinition = "tinyint DEFAULT '0' COMMENT '字段值完整性'")
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("字段值完整性")
    @Getter
    @Setter
    private Boolean valueCompleteness;

    @Column(columnDefinition = "int(10) COMMENT '字段值完整性阈值'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("字段值完整性阈值")
    @Getter
    @Setter
    private Integer valueCompletenessThreshold;

    /**
     * The time-order check also needs both temporalAfterDn and temporalAfterFn to be non-blank,
     * naming the second field to compare against.
     */
    @Column(columnDefinition = "tinyint DEFAULT '0' COMMENT '时间字段值对比'")
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("时间字段值对比")
    @Getter
    @Setter
    private Boolean temporalAfter;

    @Column(columnDefinition = "varchar(127) COMMENT '对比时间字段分组域名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @ColumnComment("对比时间字段分组域名")
    @Getter
    @Setter
    private String temporalAfterDn;

    @Column(columnDefinition = "varchar(127) COMMENT '对比时间字段名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @ColumnComment("对比时间字段名")
    @Getter
    @Setter
    private String temporalAfterFn;

    @Column(columnDefinition = "int(10) COMMENT '时间字段值对比阈值'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("时间字段值对比阈值")
    @Getter
    @Setter
    private Integer temporalAfterThreshold;

    @Column(columnDefinition = "tinyint DEFAULT '0' COMMENT '字段最小值检查'")
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("字段最小值检查")
    @Getter
    @Setter
    private Boolean valueLow;

    /**
     * Kept as text so the bound can be either a number or a date string; see valueAsDouble for how
     * it is read.
     */
    @Column(columnDefinition = "varchar(127) COMMENT '字段最小值设置'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @ColumnComment("字段最小值设置")
    @Getter
    @Setter
    private String lowValue;

    @Column(columnDefinition = "int(10) COMMENT '字段最小值检查阈值'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("字段最小值检查阈值")
    @Getter
    @Setter
    private Integer valueLowThreshold;

    @Column(columnDefinition = "tinyint DEFAULT '0' COMMENT '字段最大值检查'")
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("字段最大值检查")
    @Getter
    @Setter
    private Boolean valueHigh;

    @Column(columnDefinition = "varchar(127) COMMENT '字段最大值设置'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 127)
    @ColumnComment("字段最大值设置")
    @Getter
    @Setter
    private String highValue;

    @Column(columnDefinition = "int(10) COMMENT '字段最大值检查阈值'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("字段最大值检查阈值")
    @Getter
    @Setter
    private Integer valueHighThreshold;

    @Column(columnDefinition = "tinyint DEFAULT '0' COMMENT '文本字段可选范围检查'")
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("文本字段可选范围检查")
    @Getter
    @Setter
    private Boolean valueOptions;

    /**
     * A list of allowed values separated by an ASCII or full-width comma, up to 500 characters.
     */
    @Column(columnDefinition = "varchar(500) COMMENT '文本字段可选范围设置'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("文本字段可选范围设置")
    @Getter
    @Setter
    private String optionsValue;

    @Column(columnDefinition = "int(10) COMMENT '文本字段可选范围检查阈值'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("文本字段可选范围检查阈值")
    @Getter
    @Setter
    private Integer valueOptionsThreshold;

    @Column(columnDefinition = "tinyint DEFAULT '0' COMMENT '性别合理性检查'")
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue("0")
    @ColumnComment("性别合理性检查")
    @Getter
    @Setter
    private Boolean genderCheck;

    @Column(columnDefinition = "varchar(50) COMMENT '正确的性别值'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 50)
    @ColumnComment("正确的性别值")
    @Getter
    @Setter
    private String plausibleGender;

    /**
     * Emitted only together with plausibleGender; the gender rule is skipped if either one is
     * blank.
     */
    @Column(columnDefinition = "varchar(255) COMMENT '字段的特定值'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR)
    @ColumnComment("字段的特定值")
    @Getter
    @Setter
    private String specialValue;

    @Column(columnDefinition = "int(10) COMMENT '性别合理性检查阈值'")
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment("性别合理性检查阈值")
    @Getter
    @Setter
    private Integer genderCheckThreshold;

    /**
     * Expects a non-null string, which valueAsDouble guarantees by rejecting blanks first. A
     * 19-character string is parsed as a datetime with DEFAULT_FORMATTER. A 10-character string is
     * parsed as a date at midnight with SHORT_FORMATTER. Both use DEFAULT_ZONE_ID. Any other
     * length, or a parse failure, yields null.
     */
    private Long valueAsTimestamp(String strVal) {
        // The '-' or '+' must appear after the first character, so a string that only has a
        // leading sign never reaches the date parsers.
        if(strVal.indexOf('-') > 0 || strVal.indexOf('+') > 0) {
            int len = strVal.length();
            try {
                if(len == 19) {
                    return LocalDateTime.parse(strVal, DataTypeUtil.DEFAULT_FORMATTER).atZone(DataTypeUtil.DEFAULT_ZONE_ID).toInstant().toEpochMilli();
                } else if(len == 10) {
                    return LocalDate.parse(strVal, DataTypeUtil.SHORT_FORMATTER).atTime(LocalTime.MIN).atZone(DataTypeUtil.DEFAULT_ZONE_ID).toInstant().toEpochMilli();
                }
            } catch (DateTimeParseException dtpe) { }
        }

        return null;
    }

    /**
     * Numeric parsing is tried first, so "12.5" returns 12.5. Only text that is not a number falls
     * through to date parsing, which returns epoch milliseconds as a double. Blank, null or
     * unparseable input returns null.
     */
    private Double valueAsDouble(String strVal) {
        if(StringUtils.isBlank(strVal)) {
            return null;
        }

        Double value = null;
        // Any parse failure is swallowed and leaves value null, which sends the input on to the
        // timestamp attempt.
        try {
            value = Double.parseDouble(strVal);
        } catch (Exception ex) { }

        if(value != null) {
            return value;
        }

        Long ts = valueAsTimestamp(strVal);
        if(ts != null) {
            return ts.doubleValue();
        }

        return null;
    }

    /**
     * Returns null when lowValue is blank or cannot be read as a number or date; rules() relies on
     * this to skip the minimum check.
     */
    public Double lowValueAsDouble() {
        return valueAsDouble(lowValue);
    }

    /**
     * Same contract as lowValueAsDouble, applied to highValue.
     */
    public Double highValueAsDouble() {
        return valueAsDouble(highValue);
    }

    /**
     * Each of the seven checks is evaluated on its own, so the consumer receives anywhere from
     * zero to seven rules. They arrive in the order written here, and a misconfigured check is
     * skipped without any error.
     */
    @Override
    public void rules(Consumer<DQCheckRule> csr) {
        // 必要性检查
        if(Objects.equals(Boolean.TRUE, required) && checkThreshold(requiredThreshold)) {
            // Uses the getters here while the other checks read the fields directly; for this
            // class both give the same values.
            csr.accept(CheckerFactory.isRequired(requiredThreshold, getDomainName(), getFieldName()));
        }

        // 值完整性检查
        if(Objects.equals(Boolean.TRUE, valueCompleteness) && checkThreshold(valueCompletenessThreshold)) {
            csr.accept(CheckerFactory.measureValueCompleteness(valueCompletenessThreshold, domainName, fieldName));
        }

        // 时间值顺序检查
        if(Objects.equals(Boolean.TRUE, temporalAfter) && checkThreshold(temporalAfterThreshold) &&
            StringUtils.isNotBlank(temporalAfterDn) && StringUtils.isNotBlank(temporalAfterFn)) {
            // Passes this field and the comparison field, identified by domain and field name,
            // into the rule.
            csr.accept(CheckerFactory.plausibleTemporalAfter(temporalAfterThreshold, domainName, fieldName, temporalAfterDn, temporalAfterFn));
        }

        // 字段最小值检查
        if(Objects.equals(Boolean.TRUE, valueLow) && checkThreshold(valueLowThreshold) && Objects.nonNull(lowValue)) {
            // A non-null lowValue can still fail to parse, for example "abc". In that case no
            // minimum rule is emitted.
            Double value = lowValueAsDouble();
            if(Objects.nonNull(value)) {
                // Both the parsed double and the original text are passed, so the rule keeps the
                // bound as it was configured.
                csr.accept(CheckerFactory.plausibleValueLow(valueLowThreshold, domainName, fieldName, value, lowValue));
            }
        }

        // 字段最大值检查
        if(Objects.equals(Boolean.TRUE, valueHigh) && checkThreshold(valueHighThreshold) && Objects.nonNull(highValue)) {
            // Mirrors the minimum check; an unparseable highValue silently drops the maximum rule.
            Double value = highValueAsDouble();
            if(Objects.nonNull(value)) {
                csr.accept(CheckerFactory.plausibleValueHigh(valueHighThreshold, domainName, fieldName, value, highValue));
            }
        }

        // 可选值范围检查
        if(Objects.equals(Boolean.TRUE, valueOptions) && checkThreshold(valueOptionsThreshold) && StringUtils.isNotBlank(optionsValue)) {
            // For example, "A,B，C" splits into [A, B, C]. Parts are not trimmed, so "A, B" yields
            // " B". Trailing empty parts are dropped by split, and the resulting list is
            // fixed-size.
            List<String> options = Arrays.asList(optionsValue.split("[,，]"));
            csr.accept(CheckerFactory.plausibleValueOptions(valueOptionsThreshold, domainName, fieldName, options, optionsValue));
        }

        // 性别合理性检查
        if(Objects.equals(Boolean.TRUE, genderCheck) && checkThreshold(genderCheckThreshold) && StringUtils.isNotBlank(specialValue) && StringUtils.isNotBlank(plausibleGender)) {
            // The gender rule receives the field's special value and the expected gender as
            // stored, without further parsing.
            csr.accept(CheckerFactory.plausibleGender(genderCheckThreshold, domainName, fieldName, specialValue, plausibleGender));
        }
    }

}
