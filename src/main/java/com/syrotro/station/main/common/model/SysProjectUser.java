/*
 * Holds one project member's row: project and user ids, role ids, whether sensitive data is
 * visible, and a data scope made of a scope id plus optional province, city, area and
 * single-hospital limits. Transient fields (provCodes, cityCodes, areaCodes, hospitalIds,
 * hospitalId) carry comma-separated request filters that are not stored. The list methods merge
 * the two sources, with a stored limit taking priority over the transient list. check() then walks
 * those lists from finest to coarsest level to decide whether a location falls inside the member's
 * scope.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;

@Table(name = "sys_project_user")
@TableComment(value = "项目成员表")
@Getter
@Setter
public class SysProjectUser extends BaseDto {
    private static final long serialVersionUID = -6794413561628673127L;

    @Column
    @IsNotNull
    @ColumnComment(value = "项目ID")
    @Index
    private Integer projectId;

    /**
     * Besides its own column, userId is the second key of the composite project_user_ids index on
     * (project_id, user_id).
     */
    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 40)
    @ColumnComment(value = "用户ID")
    @Index(value = "project_user_ids", columns = {"project_id", "user_id"})
    private String userId;

    @Column
    @IsNotNull
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment(value = "功能角色ID")
    private String roleIds;

    @Column
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue(value = "0")
    @ColumnComment(value = "查看脱敏数据")
    private Boolean sensitiveData;

    /**
     * Defaults to 0, which scoped() treats as no data scope; only a positive id counts as scoped.
     */
    @Column
    @IsNotNull
    @DefaultValue(value = "0")
    @ColumnComment(value = "数据域ID")
    @Index
    private Integer scopeId;

    @Column
    @ColumnType(value = MySqlTypeConstant.TINYINT)
    @DefaultValue(value = "0")
    @ColumnComment(value = "是否可访问数据域下的测试医院，默认false")
    private Boolean scopeWithTest;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 31)
    @ColumnComment(value = "数据域下省编码限制")
    @DefaultValue(value = "")
    private String scopeProv;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 31)
    @ColumnComment(value = "数据域下市编码限制")
    @DefaultValue(value = "")
    private String scopeCity;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 31)
    @ColumnComment(value = "数据域下区编码限制")
    @DefaultValue(value = "")
    private String scopeArea;

    @Column
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment(value = "数据域下单医院限制")
    @DefaultValue(value = "0")
    private Integer scopeHospital;

    @Column
    @ColumnComment(value = "主要医院ID")
    private Integer mainHospitalId;

    @Transient
    private transient String provCodes;
    @Transient
    private transient String cityCodes;
    @Transient
    private transient String areaCodes;
    @Transient
    private transient String hospitalIds;
    @Transient
    private transient Integer hospitalId;

    /**
     * These getters replace the Lombok ones, so a null limit column reads as an empty code or 0,
     * the same values the columns default to.
     */
    public String getScopeProv() {
        return scopeProv != null ? scopeProv : "";
    }

    public String getScopeCity() {
        return scopeCity != null ? scopeCity : "";
    }

    public String getScopeArea() {
        return scopeArea != null ? scopeArea : "";
    }

    public Integer getScopeHospital() {
        return scopeHospital != null ? scopeHospital : 0;
    }

    /**
     * Picks one source in order: a positive scopeHospital, else a positive transient hospitalId,
     * else the split hospitalIds string, else an empty list. For example, scopeHospital 0,
     * hospitalId null and hospitalIds "3,7" give [3, 7]. Integer.valueOf throws
     * NumberFormatException for any piece that is not a plain integer, such as " 7".
     */
    public List<Integer> hospitalIds() {
        if (scopeHospital != null && scopeHospital > 0) {
            return List.of(scopeHospital);
        }
        if (Objects.nonNull(hospitalId) && hospitalId > 0) {
            return List.of(hospitalId);
        }
        return StringUtils.isNotEmpty(hospitalIds) ? Arrays.stream(hospitalIds.split(",")).map(Integer::valueOf).toList() : List.of();
    }

    /**
     * A stored province limit yields a one-element list and hides any transient provCodes;
     * cityCodes() and areaCodes() follow the same rule.
     */
    public List<String> provCodes() {
        if (StringUtils.isNotEmpty(scopeProv)) {
            return List.of(scopeProv);
        } else {
            return StringUtils.isNotEmpty(provCodes) ? Arrays.asList(provCodes.split(",")) : List.of();
        }
    }

    public List<String> cityCodes() {
        if (StringUtils.isNotEmpty(scopeCity)) {
            return List.of(scopeCity);
        } else {
            return StringUtils.isNotEmpty(cityCodes) ? Arrays.asList(cityCodes.split(",")) : List.of();
        }
    }

    public List<String> areaCodes() {
        if (StringUtils.isNotEmpty(scopeArea)) {
            return List.of(scopeArea);
        } else {
            return StringUtils.isNotEmpty(areaCodes) ? Arrays.asList(areaCodes.split(",")) : List.of();
        }
    }

    /**
     * Only the finest non-empty level decides. With scopeCity "3301" and no area codes,
     * check("33", "3301", "330102") returns true, while city "3302" returns false whatever the
     * province. With no limits at any level, every location passes.
     */
    public boolean check(String provCode, String cityCode, String areaCode) {
        List<String> acodes = areaCodes();
        if (!acodes.isEmpty()) {
            return acodes.contains(areaCode);
        }
        List<String> ccodes = cityCodes();
        if (!ccodes.isEmpty()) {
            return ccodes.contains(cityCode);
        }
        List<String> pcodes = provCodes();
        if (!pcodes.isEmpty()) {
            return pcodes.contains(provCode);
        }
        return true;
    }

    public boolean scoped() {
        return scopeId != null && scopeId > 0;
    }
}
