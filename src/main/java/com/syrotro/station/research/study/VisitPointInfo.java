/*
 * A visit point whose documents must fall within a window of days measured from a base time. The
 * getters normalise the bounds: a null or negative daysLeft reads as 0, and a null daysRight or
 * one below -1 reads as -1. betweenInDays applies the normalised bounds.
 */
package com.syrotro.station.research.study;

import java.util.Objects;

import lombok.Setter;

/**
 * 随访定义
 *
 */
public class VisitPointInfo extends StudyInfo {
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private static final long serialVersionUID = 1465088196614956974L;

    @Setter
    private Integer daysLeft = 0;

    @Setter
    private Integer daysRight = -1;

    public Integer getDaysLeft() {
        return daysLeft != null && daysLeft > -1 ? daysLeft : 0;
    }

    public Integer getDaysRight() {
        return daysRight != null && daysRight >= -1 ? daysRight : -1;
    }

    /**
     * 随访天数是在闭区间内
     */
    public boolean betweenInDays(Long targetTime, Long baseTime) {
        if (targetTime == null || baseTime == null) {
            return false;
        }
        int dl = getDaysLeft();
        int dr = getDaysRight();
        // A negative right bound leaves the window open: with a left bound of 0 any time matches,
        // otherwise the target must be at least that many days after the base, e.g. 7 days needs a
        // target at or after base + 604800000 ms.
        if (dr < 0) {
            return dl <= 0 || targetTime >= (baseTime + DAY_MILLIS * dl);
        }
        if (dr == 0) {
            // A right bound of 0 means the exact same timestamp, whatever the left bound is.
            return Objects.equals(targetTime, baseTime);
        }
        long diff = targetTime - baseTime;
        // Otherwise both bounds are inclusive: a left bound of 3 and a right bound of 10 accept 3
        // to 10 days after the base, and a target before the base gives a negative difference and
        // is rejected.
        return diff >= DAY_MILLIS * dl && diff <= DAY_MILLIS * dr;
    }
}
