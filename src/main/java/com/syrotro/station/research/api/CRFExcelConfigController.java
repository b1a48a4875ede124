/*
 * Exposes REST endpoints for CRFExcelConfig records and delegates all work to
 * CRFExcelConfigService. The two read endpoints carry no action check. Create, update and delete
 * are guarded by the research_crfexcel_config action under the research admin module. Each of them
 * records a UserOperation whose target id is set only after the service call returns.
 */
package com.syrotro.station.research.api;

import static com.syrotro.station.research.ResearchPlugin.RESEARCH_ADMIN;

import com.syrotro.station.research.model.CRFExcelConfig;
import com.syrotro.station.research.service.CRFExcelConfigService;
import com.syrotro.station.research.vo.CRFExcelConfigVo;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

/**
 * CRF配置管理接口
 */
@Slf4j
@RestController
@RequestMapping("/api/research/crfexcel/config")
@RequiredArgsConstructor
public class CRFExcelConfigController {

    private final CRFExcelConfigService cRFExcelConfigService;

    @PostMapping("/page")
    public R<PageResult<CRFExcelConfig>> getCRFExcelConfigPage(@RequestBody PageQuery<CRFExcelConfig> pageQuery) {
        return R.DATA(cRFExcelConfigService.pageList(pageQuery));
    }

    @GetMapping("/{id}")
    public R<CRFExcelConfig> getCRFExcelConfigDetail(@PathVariable Integer id) {
        // No existence check happens here; the service result is wrapped as it is.
        return R.DATA(cRFExcelConfigService.findById(id));
    }

    @PostMapping("")
    @ActionAccessControl(value = "research_crfexcel_config", name = "CRF模版配置", module = RESEARCH_ADMIN)
    public R<CRFExcelConfig> addCRFExcelConfig(@RequestBody CRFExcelConfigVo data,
                                               @Operation(operate = "新增了", target = "CRFExcel配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The new id goes only to the operation log; the response carries a success message, not
        // the record or its id.
        Integer id = cRFExcelConfigService.create(data, userId);
        operation.targetId("" + id);
        return R.OK("新增CRFExcel配置成功");
    }

    @PutMapping("")
    @ActionAccessControl(value = "research_crfexcel_config", name = "CRF模版配置", module = RESEARCH_ADMIN)
    public R<Integer> updateCRFExcelConfig(@RequestBody CRFExcelConfigVo data,
                                           @Operation(operate = "更新了", target = "CRFExcel配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        cRFExcelConfigService.modify(data, userId);
        // The logged target id is taken from the request body, so a body without an id logs the
        // string "null".
        operation.targetId("" + data.getId());
        return R.OK("更新CRFExcel配置成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = "research_crfexcel_config", name = "CRF模版配置", module = RESEARCH_ADMIN)
    public R<Integer> deleteCRFExcelConfig(Integer id,
                                           @Operation(operate = "删除了", target = "CRFExcel配置") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        int ret = cRFExcelConfigService.remove(id, userId, CRFExcelConfig.class);
        // Any count other than exactly one, such as zero, makes Assert throw
        // IllegalArgumentException, so neither the target id nor the success reply is produced.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId("" + id);
        return R.OK("删除CRFExcel配置成功");
    }
}
