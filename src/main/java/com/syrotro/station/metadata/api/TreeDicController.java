/*
 * Serves the REST endpoints under /api/meta/treedic for tree dictionaries. It pages dictionary
 * info records, returns the items for a code, reads and saves scale configs, and builds a
 * dictionary from posted JSON items or an uploaded CSV file. Both build paths create the info with
 * TreeDicInfo.of and createDicInfo first, then add items under that info's code.
 */
package com.syrotro.station.metadata.api;

import cn.hutool.core.text.csv.CsvData;
import cn.hutool.core.text.csv.CsvReadConfig;
import cn.hutool.core.text.csv.CsvRow;
import cn.hutool.core.text.csv.CsvUtil;

import com.syrotro.station.metadata.model.ScaleConfig;
import com.syrotro.station.metadata.model.TreeDic;
import com.syrotro.station.metadata.model.TreeDicInfo;
import com.syrotro.station.metadata.service.ScaleConfigService;
import com.syrotro.station.metadata.service.TreeDicInfoService;
import com.syrotro.station.metadata.service.TreeDicService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;
import org.station.core.tool.dic.TreeDicItem;

/**
 * 树形字典
 */
@RestController
@AllArgsConstructor
@RequestMapping("/api/meta/treedic")
@Slf4j
public class TreeDicController {

    private final TreeDicService treeDicService;
    private final TreeDicInfoService treeDicInfoService;
    private final ScaleConfigService scaleConfigService;

    @PostMapping("/info/page")
    public R<PageResult<TreeDicInfo>> getTreeDicInfoPage(@RequestBody PageQuery<TreeDicInfo> pageQuery) {
        return R.DATA(treeDicInfoService.pageList(pageQuery));
    }

    @PostMapping("/data")
    @ActionAccessControl(value = "metadata_treedic", name = "字典配置", module = "metadata_dict")
    public R<List<TreeDicItem>> getTreeDicItems(@RequestParam String code) {
        // Returns the items that findAllByCode gives back for the code.
        return R.DATA(treeDicService.findAllByCode(code));
    }

    @GetMapping("/scaleconfig")
    public R<?> getScaleConfig(@RequestParam String code) {
        // Returns whatever getOneByCode yields for the code.
        return R.DATA(scaleConfigService.getOneByCode(code));
    }

    @PostMapping("/scaleconfig")
    @ActionAccessControl(value = "metadata_treedic", name = "字典配置", module = "metadata_dict")
    public R<?> upsertScaleConfig(@RequestBody ScaleConfig data) {
        String userId = CurrentUser.getUserIdNonNull();
        scaleConfigService.upsertScaleConfig(data, userId);
        return R.OK();
    }

    @PostMapping("/json")
    @ActionAccessControl(value = "metadata_treedic", name = "字典配置", module = "metadata_dict")
    public R<Integer> createTreedicFromJson(@RequestParam String name, @RequestParam String code,
                                            @RequestParam(defaultValue = "false") Boolean cachable,
                                            @RequestParam(required = false) String supplier,
                                            @RequestBody List<TreeDicItem> items) {
        Assert.isTrue(StringUtils.isNotBlank(code), "字典编码为空");
        Assert.isTrue(StringUtils.isNotBlank(name), "字典名称为空");
        // The dictionary info is stored before its items, and the items are then added under
        // dicInfo's code.
        TreeDicInfo dicInfo = TreeDicInfo.of(name, code, cachable, supplier);
        treeDicService.createDicInfo(dicInfo);
        return R.DATA(treeDicService.createFromItems(dicInfo.getCode(), items));
    }

    @PostMapping("/csv")
    @ActionAccessControl(value = "metadata_treedic", name = "字典配置", module = "metadata_dict")
    public R<Integer> createTreedicFromCsv(@RequestParam String name, @RequestParam String code,
                                           @RequestParam(defaultValue = "false") Boolean cachable,
                                           @RequestParam(required = false) String supplier,
                                           @RequestParam("file") MultipartFile file) {

        // An empty upload returns 0 before name and code are checked, so nothing is created.
        if (file.isEmpty()) {
            return R.DATA(0);
        }
        Assert.isTrue(StringUtils.isNotBlank(code), "字典编码为空");
        Assert.isTrue(StringUtils.isNotBlank(name), "字典名称为空");
        TreeDicInfo dicInfo = TreeDicInfo.of(name, code, cachable, supplier);

        CsvReadConfig readConfig = CsvReadConfig.defaultConfig();
        readConfig.setBeginLineNo(1L);
        // No charset is given, so the reader uses the platform default encoding.
        try (InputStreamReader isr = new InputStreamReader(file.getInputStream())) {
            CsvData data = CsvUtil.getReader(readConfig).read(isr);
            List<TreeDic> dics = new ArrayList<>(data.getRowCount());
            for (CsvRow row : data.getRows()) {
                // Each row is read by position in the order pcode, mcode, label, value, content.
                String pcode = row.get(0);
                String mcode = row.get(1);
                String label = row.get(2);
                String value = row.get(3);
                String content = row.get(4);
                // Blank content is stored as null rather than as an empty or whitespace string.
                if (StringUtils.isBlank(content)) content = null;
                // A row with any of the first four columns blank is dropped without any error.
                if (!StringUtils.isAnyBlank(pcode, mcode, label, value)) {
                    dics.add(new TreeDic(pcode, mcode, label, value, content));
                }
            }
            // The dictionary info is created only when at least one row is valid; otherwise the
            // method falls through and returns 0.
            if (!dics.isEmpty()) {
                treeDicService.createDicInfo(dicInfo);
                return R.DATA(treeDicService.createFromDics(Objects.requireNonNull(dicInfo.getCode(), "字典编码为空"), dics));
            }
        } catch (IOException e) {
            log.error("csv文件读取错误", e);
            // The IOException is logged and then rethrown as an UncheckedIOException, so the
            // handler needs no throws clause.
            throw new UncheckedIOException("csv文件读取错误", e);
        }
        return R.DATA(0);
    }
}
