/*
 * Adds a readState flag to a notice and can be filled from a SysNotice through the copy
 * constructor.
 */
package com.syrotro.station.main.common.vo;

import com.syrotro.station.main.common.model.SysNotice;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.BeanUtils;

public class SysNoticeVo extends SysNotice {

    private static final long serialVersionUID = 8484794337972991930L;
    @Getter
    @Setter
    private Boolean readState; //阅读状态

    public SysNoticeVo() {

    }

    /**
     * Copies every matching property of the source; readState stays null.
     */
    public SysNoticeVo(SysNotice source) {
        BeanUtils.copyProperties(source, this);
    }

}
