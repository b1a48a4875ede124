/*
 * Maps one row of research_form_config, a versioned form configuration JSON for a project and
 * event that may also be scoped to a region, an organization or a hospital. The scope IDs are
 * nullable, and the helper methods treat null or any value below 1 as absent: baseConfig is true
 * only when all three are absent, and each of the three has...Id methods is true only for a
 * positive ID.
 */
package com.syrotro.station.research.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 事件的表单配置
 **/
@Entity
@Table(name = "research_form_config")
@Getter
@Setter
public class FormConfig extends BaseDto {
    private static final long serialVersionUID = 5966676808271397690L;
    @Column(nullable = false)
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;
    @Column(nullable = false)
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    @Index
    private Integer eventId;
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("区域ID")
    private Integer regionId;
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("机构ID")
    private Integer organizationId;
    @Column
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("医院ID")
    private Integer hospitalId;
    /**
     * version is a NOT NULL string defaulting to "0", so it is stored as text rather than as a
     * number.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @DefaultValue("0")
    @IsNotNull
    @ColumnComment("版本")
    private String version;
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("表单类型")
    @DefaultValue(value = "表单")
    private String formName;
    @Column(nullable = false)
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("表单类型")
    private String formType;
    @Column(nullable = false)
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @ColumnComment("表单的配置JSON")
    private String configJson;


    /**
     * 是否是默认配置
     */
    public boolean baseConfig() {
        // Example: regionId null, organizationId 0 and hospitalId 5 give false because hospitalId
        // is positive; with hospitalId also null the result is true.
        return (regionId == null || regionId < 1) && (organizationId == null || organizationId < 1) && (hospitalId == null || hospitalId < 1);
    }

    public boolean hasHospitalId() {
        // The null check comes first because unboxing a null Integer for the comparison would
        // throw a NullPointerException; a hospitalId of 0 or -1 also gives false.
        return hospitalId != null ? hospitalId > 0 : false;
    }

    public boolean hasOrganizationId() {
        return organizationId != null ? organizationId > 0 : false;
    }

    public boolean hasRegionId() {
        return regionId != null ? regionId > 0 : false;
    }


}
