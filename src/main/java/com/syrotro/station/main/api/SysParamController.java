/*
 * Manages system parameters. Writes go through SysParamService.upsert, after which a
 * ParamChangeEvent carrying the written entity is published through SpringUtil for listeners
 * elsewhere. Single values are read by code from ParamCache rather than from the service. The full
 * list is read from the service and holds only parameters whose status equals IBaseDto.NORMAL.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysParamService;
import com.syrotro.station.main.common.event.ParamChangeEvent;
import com.syrotro.station.main.common.model.SysParam;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.cache.ParamCache;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.SpringUtil;

import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.util.Sqls;

@RestController
@RequestMapping(value = "/api/main/param", produces = MediaType.APPLICATION_JSON_VALUE)
@RequiredArgsConstructor
public class SysParamController {

  	private final SysParamService sysParamService;

    @PostMapping
    @ActionAccessControl(value = "main_param_manage", name = "系统参数配置", module = "main_param")
    public R<?> addParam(@RequestBody SysParam entity) {
        // A single endpoint both inserts and updates, and the current user's id is passed along
        // with the entity.
        int ret = sysParamService.upsert(entity, CurrentUser.getUserIdNonNull());
        // The event is published after upsert returns, whatever its row count.
        SpringUtil.publishEvent(new ParamChangeEvent(this, entity));
        // Because the return type is R<?>, the payload is the entity id when at least one row
        // changed and the boolean false otherwise.
        return R.data(ret > 0 ? entity.getId() : false);
    }

    @GetMapping(value = "value")
    public R<?> getValueByCode(String code) {
        // The parameter comes from ParamCache, not from the database.
        return R.data(ParamCache.getValue(code));
    }

    @GetMapping("all")
    @ActionAccessControl(value = "main_param_manage", name = "系统参数配置", module = "main_param")
    public R<?> allParams() {
        // Only rows with status NORMAL are listed, ordered by position from highest to lowest.
        Example example = Example.builder(SysParam.class)
                .where(Sqls.custom().andEqualTo("status", IBaseDto.NORMAL))
                .orderByDesc("position").build();
        return R.data(sysParamService.selectList(example));
    }
}
