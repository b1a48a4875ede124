/*
 * Turns a request into the user-hospital rows to save. Every row gets the request's project, user
 * and hospital IDs.
 */
package com.syrotro.station.main.common.vo;

import com.syrotro.station.main.common.model.SysProjectUserHospital;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SysProjectUserHospitalAddParam {

    @Getter
    @Setter
    private Integer projectId;
    @Getter
    @Setter
    private String userId; //用户ID
    @Getter
    @Setter
    private Integer hospitalId; //医院ID
    @Getter
    @Setter
    private List<SysProjectUserHospital> items;

    /**
     * The three IDs are required, and a null ID throws with its message. Items with a blank
     * deptName are dropped, and the kept items are changed in place. For example, items with
     * department names "X" and " " give one row, for "X". If no item is kept, one row with only
     * the three IDs is returned, so the result is never empty.
     */
    public List<SysProjectUserHospital> build() {
        var projectId = Objects.requireNonNull(this.projectId, "项目ID为空");
        var userId = Objects.requireNonNull(this.userId, "用户ID为空");
        var hospitalId = Objects.requireNonNull(this.hospitalId, "医院ID为空");

        var puhs = new ArrayList<SysProjectUserHospital>();
        if (CollectionUtils.isNotEmpty(items)) {
            for (SysProjectUserHospital item : items) {
                if (StringUtils.isNotBlank(item.getDeptName())) {
                    item.setProjectId(projectId);
                    item.setUserId(userId);
                    item.setHospitalId(hospitalId);
                    puhs.add(item);
                }
            }
        }

        if (puhs.isEmpty()) {
            puhs.add(new SysProjectUserHospital(projectId, userId, hospitalId));
        }

        return puhs;
    }
}
