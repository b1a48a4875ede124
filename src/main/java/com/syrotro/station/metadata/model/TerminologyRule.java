/*
 * Holds the descriptive text of one terminology rule in table metadata_terminology_rule, with
 * originId referring to a previous record. allEmpty reports whether all eight text attributes are
 * blank. equals and hashCode compare those same eight attributes. originId and anything inherited
 * from BaseDto are left out, so two rules with identical text are equal whatever their origin or
 * stored identity.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;

@Table(name = "metadata_terminology_rule")
public class TerminologyRule extends BaseDto {
    private static final long serialVersionUID = 8839009951582511379L;

    /**
     * The columnDefinition declares NOT NULL with default -1, while the JPA nullable flag is left
     * at true. This field is ignored by allEmpty, equals and hashCode.
     */
    @Column(columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '前次记录ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("前次记录ID")
    @Getter
    @Setter
    private Integer originId;

    @Column(columnDefinition = "varchar(100) DEFAULT NULL COMMENT '处理分级'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("处理分级")
    @Getter
    @Setter
    private String calcLevel;

    /**
     * Backtick-quoted because SPECIFIC is a reserved word in MySQL. ColumnType gives no length
     * here; the columnDefinition sets 255.
     */
    @Column(name = "`specific`", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '规格'")
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @ColumnComment("规格")
    @Getter
    @Setter
    private String specific;

    @Column(columnDefinition = "varchar(255) DEFAULT NULL COMMENT '术语规则中的单位选项'")
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @ColumnComment("术语规则中的单位选项")
    @Getter
    @Setter
    private String preUnits;

    /**
     * Backtick-quoted because SOURCE is a MySQL keyword. The column holds up to 500 characters.
     */
    @Column(name = "`source`", columnDefinition = "varchar(500) DEFAULT NULL COMMENT '字段来源'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("字段来源")
    @Getter
    @Setter
    private String source;

    @Column(columnDefinition = "varchar(100) DEFAULT NULL COMMENT '来源分级'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("来源分级")
    @Getter
    @Setter
    private String sourceLevel;

    @Column(columnDefinition = "varchar(2000) DEFAULT NULL COMMENT '字段规则'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 2000)
    @ColumnComment("字段规则")
    @Getter
    @Setter
    private String regular;

    @Column(columnDefinition = "varchar(100) DEFAULT NULL COMMENT '分类'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("分类")
    @Getter
    @Setter
    private String classify;

    @Column(columnDefinition = "varchar(500) DEFAULT NULL COMMENT '备注'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("备注")
    @Getter
    @Setter
    private String remark;

    /**
     * StringUtils.isAllBlank returns true only when every argument is null, empty or whitespace.
     * Example: remark set to two spaces with all else null gives true, while classify set to "A"
     * gives false. originId is not consulted.
     */
    public boolean allEmpty() {
        return StringUtils.isAllBlank(this.calcLevel, this.specific, this.preUnits,
            this.source, this.sourceLevel, this.regular, this.classify, this.remark);
    }

    /**
     * Compares exactly the eight fields that allEmpty checks, and also demands the same runtime
     * class. Because equality ignores originId, a rule and a later copy of it compare equal, with
     * two null values counting as a match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TerminologyRule rule = (TerminologyRule) o;
        return Objects.equals(calcLevel, rule.calcLevel)
            && Objects.equals(specific, rule.specific)
            && Objects.equals(preUnits, rule.preUnits)
            && Objects.equals(source, rule.source)
            && Objects.equals(sourceLevel, rule.sourceLevel)
            && Objects.equals(regular, rule.regular)
            && Objects.equals(classify, rule.classify)
            && Objects.equals(remark, rule.remark)
            ;

    }

    /**
     * Hashes the same eight fields in the same order as equals compares them, so equal rules
     * always produce equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(calcLevel, specific, preUnits, source, sourceLevel, regular, classify, remark);
    }
}
