/*
 * Unauthenticated lookups: the site configuration for a domain, and display names for geographic
 * codes.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.cache.GeoInfoCache;
import com.syrotro.station.main.common.SysSiteConfigService;
import com.syrotro.station.main.common.model.SysSiteConfig;
import com.syrotro.station.main.vo.SystemConfigVo;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.cache.ParamCache;
import org.station.core.config.BasicConfig;
import org.station.core.tool.api.R;

/**
 * 对外公共接口
 */
@RequiredArgsConstructor
@Slf4j
@RestController
@RequestMapping("/api/main/public")
public class SysPublicController {
    private final BasicConfig basicConfig;
    @Autowired
    SysSiteConfigService sysSiteConfigService;

    @GetMapping("/config")
    public R<SystemConfigVo> config(@RequestParam(value = "domain", required = false) String domain, HttpServletRequest request) {
        // With one argument, isAnyBlank is true for null, empty or whitespace-only, so a missing
        // domain falls back to the host name the request was addressed to.
        if (StringUtils.isAnyBlank(domain)) {
            domain = request.getServerName();
        }
        SystemConfigVo vo = new SystemConfigVo();
        vo.setSiteName(basicConfig.getSiteName());
        vo.setDomain(domain);
        SysSiteConfig siteConfig = sysSiteConfigService.getOneByDomain(domain);
        if (Objects.isNull(siteConfig)) {
            siteConfig = sysSiteConfigService.getOneByDomain("127.0.0.1");
        }

        vo.setSiteConfig(siteConfig);
        // The flag is read as an int from ParamCache, with 0 passed as the fallback.
        vo.setLoginWithMobile(ParamCache.getValueAsInt("user_login_with_mobile", 0));
        return R.data(vo);
    }

    @GetMapping("/geonamesbycodes")
    public R<?> geoNamesByCodes(@RequestParam List<String> codes) {
        if (CollectionUtils.isNotEmpty(codes)) {
            // Null codes are dropped, and the names keep the order of the remaining codes; toList
            // gives an unmodifiable list.
            List<String> names = codes.stream()
                    .filter(Objects::nonNull)
                    .map(o -> GeoInfoCache.get(o).name())
                    .toList();
            return R.data(names);
        }
        // Reached when codes is empty, so the caller still gets an empty list.
        return R.data(List.of());
    }

}
