/*
 * Links a project member to one hospital, optionally narrowed to comma-separated branch,
 * department and ward names; branchNames() and deptNames() turn the first two into sets.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.station.core.mysql.model.BaseDto;

/**
 * 项目成员与医院关联关系
 */
@Getter
@Setter
@Table(name = "sys_project_user_hospital")
public class SysProjectUserHospital extends BaseDto {
    private static final long serialVersionUID = -582643125342141377L;

    @Index
    @Column(nullable = false)
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment(value = "项目ID")
    private Integer projectId;
    @Column(nullable = false)
    @ColumnType(length = 40)
    @ColumnComment(value = "用户ID")
    @Index(value = "project_user", columns = {"project_id", "user_id"})
    private String userId;
    /**
     * hospitalId closes the (project_id, user_id, hospital_id) index, which sits beside the
     * (project_id, user_id) index on userId; neither index is declared unique here.
     */
    @Column(nullable = false)
    @ColumnType(value = MySqlTypeConstant.INT)
    @ColumnComment(value = "医院ID")
    @Index(value = "project_user_hospital", columns = {"project_id", "user_id", "hospital_id"})
    private Integer hospitalId;
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment(value = "院区名称")
    private String branchName;
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment(value = "科室名称")
    private String deptName;
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment(value = "病区名称")
    private String wardName;

    /**
     * Declaring the three-id constructor removes Java's implicit no-argument one, so it is written
     * out for callers that build the object empty and fill it through setters.
     */
    public SysProjectUserHospital() {
        super();
    }

    public SysProjectUserHospital(Integer projectId, String userId, Integer hospitalId) {
        this.projectId = projectId;
        this.userId = userId;
        this.hospitalId = hospitalId;
    }

    /**
     * Splits on commas and drops blank pieces without trimming, so "A,,A, B" gives {"A", " B"}. A
     * null or blank column, as the three-id constructor leaves it, gives an empty set. deptNames()
     * works the same way.
     */
    public Set<String> branchNames() {
        if (StringUtils.isNotBlank(branchName)) {
            return Arrays.stream(branchName.split(","))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toUnmodifiableSet());
        }
        return Set.of();
    }

    public Set<String> deptNames() {
        if (StringUtils.isNotBlank(deptName)) {
            return Arrays.stream(deptName.split(","))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toUnmodifiableSet());
        }
        return Set.of();
    }
}
