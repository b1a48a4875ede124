/*
 * Maps the descriptive record for one dictionary in metadata_treedic_info: its name, code,
 * version, caching flag, coding rule, usage mode and remark. The of factory fills the four fields
 * most callers need and defaults the usage mode to "TREE", matching the column default. cachable()
 * gives a null-safe reading of the caching flag. scaleConfigId is marked both @Transient and
 * transient, so it is skipped by persistence and by Java serialization.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;

/**
 * 数据字典信息
 *
 */
@Getter
@Setter
@Table(name = "metadata_treedic_info")
@TableComment("字典树描述信息")
public class TreeDicInfo extends BaseDto {


    /**
     * Serialization version id; changing it stops instances that were serialized earlier from
     * being read back.
     */
    private static final long serialVersionUID = 6306536788447006553L;

    /**
     * 字典名称，如：民族代码
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("字典名称")
    @IsNotNull
    private String name;

    /**
     * 字典标识
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 31)
    @ColumnComment("字典编码")
    @IsNotNull
    @Index
    private String code;

    /**
     * 字典版本
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("字典版本")
    @DefaultValue("0")
    @IsNotNull
    private String version;

    /**
     * 是否支持缓存
     */
    @Column
    @ColumnType(MySqlTypeConstant.TINYINT)
    @ColumnComment("是否支持缓存")
    @DefaultValue("0")
    @IsNotNull
    private Boolean cachable;

    /**
     * 编码规则
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("编码规则")
    private String codeRule;

    /**
     * 字典使用方式，默认 TREE
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("字典使用方式")
    @DefaultValue("TREE")
    private String supplier;

    /**
     * 说明
     */
    @Column
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @ColumnComment("说明")
    private String remark;

    /**
     * 缩放配置编号，不持久化
     */
    @Transient
    private transient Integer scaleConfigId;


    /**
     * Builds an entry from a name, a code, a caching flag and a usage mode. version, codeRule,
     * remark and scaleConfigId stay null, and the caching flag is stored as given, even when it is
     * null.
     */
    public static TreeDicInfo of(String name, String code, Boolean cachable,
                                 String supplier) {
        TreeDicInfo ent = new TreeDicInfo();
        ent.name = name;
        ent.code = code;
        ent.cachable = cachable;
        // A null, empty or whitespace-only supplier falls back to "TREE". For example, of("a",
        // "b", true, " ") gives supplier "TREE", while of("a", "b", true, "LIST") keeps "LIST".
        ent.supplier = StringUtils.isNotBlank(supplier) ? supplier : "TREE";
        return ent;
    }

    /**
     * Lombok's getCachable() returns the raw Boolean, which may be null. This method maps null to
     * false, so a flag that was never set reads as not cachable.
     */
    public Boolean cachable() {
        return Boolean.TRUE.equals(cachable);
    }
}
