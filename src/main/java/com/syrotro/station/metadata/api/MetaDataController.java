/*
 * Exposes the metadata HTTP API under /api/meta/data: dictionary and scale lookups, scale scoring,
 * cache clearing and refresh, region GeoJSON reads, file downloads and upserts, and the China
 * region tree. Most handlers pass request values to MetaDicService, ScaleConfigService,
 * GeoJsonService or ChinaDicService and wrap the result in R. Write and cache endpoints either
 * call CurrentUser.sysAccountRequired before touching data or carry ActionAccessControl. The
 * GeoJSON download reads files below the base path configured in BasicConfig.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.MetadataPlugin;
import com.syrotro.station.metadata.model.ChinaDic;
import com.syrotro.station.metadata.model.GeoJson;
import com.syrotro.station.metadata.service.ChinaDicService;
import com.syrotro.station.metadata.service.GeoJsonService;
import com.syrotro.station.metadata.service.MetaDicService;
import com.syrotro.station.metadata.service.ScaleConfigService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.cache.utils.CacheUtil;
import org.station.core.config.BasicConfig;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;
import org.station.core.tool.dic.DicUtil;
import org.station.core.tool.dic.ScaleParam;

/**
 * 元数据相关接口
 */
@Slf4j
@RestController
@RequestMapping("/api/meta/data")
@AllArgsConstructor
public class MetaDataController {

    private final MetaDicService metaDicService;

    private final ScaleConfigService scaleConfigService;

    private final GeoJsonService geoJsonService;

    private final ChinaDicService chinaDicService;

    private final BasicConfig config;

    /**
     * 根据字典编码获取最新字典表信息
     */
    @GetMapping("/dic")
    public R<List<?>> findDicByCode(
            @RequestParam String code,
            @RequestParam(required = false) Integer size,
            @RequestParam(required = false) String label,
            @RequestParam(required = false) String ignores) {
        // The argument order differs from the request parameters: label is passed to findDicItems
        // before size.
        return R.DATA(metaDicService.findDicItems(code,label,size, ignores));
    }

    /**
     * 根据字典编码获取量表选项信息
     */
    @GetMapping("/scale")
    public R<List<?>> findScaleItems(@RequestParam String code) {
        return R.DATA(metaDicService.findScaleItems(code));
    }

    /**
     * 根据量表参数值计算得分评估情况。
     */
    @PostMapping("/scale/score")
    public R<?> calScaleScore(@RequestBody ScaleParam param) {
        Map<String, Object> result = scaleConfigService.scoreByScale(param);
        return R.DATA(result);
    }

    /**
     * 获取所有量表信息
     */
    @GetMapping("/scale/all")
    public R<List<?>> findScaleAll() {
        return R.DATA(scaleConfigService.findTinyAll());
    }

    /**
     * 清除缓存
     */
    @PostMapping("/clearcache")
    public R<?> clearCache(@RequestParam String cacheName) {
        // The account check runs before the clear, so if it throws, no cache is touched; cacheName
        // is used exactly as sent.
        CurrentUser.sysAccountRequired();

        CacheUtil.clear(cacheName);
        return R.OK("OK");
    }

    /**
     * 刷新字典缓存
     *
     * @param code 字典编码信息,可以为空表示所有的字典缓存
     */
    @PostMapping("/dic/refresh")
    public R<?> refreshAllDic(@RequestParam String code) {
        CurrentUser.sysAccountRequired();

        // code is a required parameter but may be present and blank, for example code= or
        // code=%20, which takes the branch that refreshes every dictionary.
        if (StringUtils.isNotBlank(code)) {
            DicUtil.refreshCache(code);
        } else {
            metaDicService.refreshAllDic();
        }
        // The tree dictionary cache is refreshed after either branch, so it is rebuilt even when
        // only one code was asked for.
        DicUtil.refreshCache("tree_dic_infos");
        return R.OK("OK");
    }

    /**
     * 根据行政区域编码获取地理对象信息
     *
     * @param code 行政区域编码
     */
    @GetMapping("/geojson")
    public R<?> geoJsonByCode(@RequestParam String code) {
        return R.DATA(geoJsonService.geoJsonByCode(code));
    }

    /**
     * 根据行政区域编码下载地图geojson文件
     *
     * @param code 行政区域编码
     */
    @GetMapping("/geofile")
    public void geoJsonStrByCode(@RequestParam String code, HttpServletResponse response) throws IOException {
        Assert.isTrue(StringUtils.isNotBlank(code), "编码为空");

        // Files are grouped by the first two characters of the code: code 320105 gives folder
        // 320000 and file 320105.json. The code needs at least two characters, otherwise substring
        // throws before any later check.
        String mid = code.substring(0, 2) + "0000";

        String filename = code + ".json";
        File file = Paths.get(config.getFileBasePath(), "geojson", mid, filename)
                .toFile();

        // 文件必须位于geojson目录下
        Path geoRoot = Paths.get(config.getFileBasePath(), "geojson").toAbsolutePath().normalize();
        // Both paths are made absolute and normalized before they are compared, so a code with
        // segments such as .. that resolves outside the geojson directory fails here instead of
        // being opened.
        Assert.isTrue(file.toPath().toAbsolutePath().normalize().startsWith(geoRoot), "编码" + code + "不合法");

        // A failed assertion throws IllegalArgumentException with the given message, and at this
        // point no status or headers have been set yet.
        Assert.isTrue(file.exists(), "编码" + code + "的地图geojson文件不存在");

        // The headers are set before the body is copied, because they can no longer change once
        // output starts streaming.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-Disposition", "attachment;filename=" + filename);
        // try-with-resources closes the file stream; the response stream is left to the servlet
        // container.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            IOUtils.copy(in, response.getOutputStream());
        }
    }


    /**
     * 更新或者保存地理对象信息
     *
     * @param data 地理对象信息
     * @param overwrite 是否覆盖
     */
    @PostMapping("/geojson")
    public R<?> upsertGeoJsonByCode(@RequestBody GeoJson data, @RequestParam(required = false
    , defaultValue = "false") Boolean overwrite) {
        CurrentUser.sysAccountRequired();

        return R.DATA(geoJsonService.upsertGeoJsonByCode(data, overwrite));
    }

    /**
     * 根据上级编码查询对应的下级信息
     *
     * @param parent 上级编码
     */
    @GetMapping("/china")
    public R<?> findChinaDicItems(@RequestParam(required = false, defaultValue = "100000") String parent) {
        // Without a parent parameter, the lookup starts from code 100000.
        return R.DATA(chinaDicService.getByParent(parent));
    }

    /**
     * Unlike the lookup above, writes to the region table require the metadata_treedic action
     * permission; the Integer from upsertOne is returned unchanged.
     */
    @PostMapping("/china")
    @ActionAccessControl(value = "metadata_treedic", name = "字典配置", module = MetadataPlugin.MODULE_DICT)
    public R<Integer> createChinaDic(@RequestBody ChinaDic data) {
        return R.DATA(chinaDicService.upsertOne(data));
    }
}
