/*
 * Manages data-quality-check rules at two levels, table and field, under /api/elink/dqc/rule. A
 * single read endpoint returns both kinds of rule for one project and event in one map. Create,
 * update and delete endpoints for each level pass the current user's id to
 * DataQualityCheckTableService or DataQualityCheckFieldService. All six write endpoints share one
 * access code under the ETL admin module, the read endpoint has none, and no operation-log entry
 * is written here.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.ElinkPlugin;
import com.syrotro.station.elink.model.DataQualityCheckField;
import com.syrotro.station.elink.model.DataQualityCheckTable;
import com.syrotro.station.elink.service.DataQualityCheckFieldService;
import com.syrotro.station.elink.service.DataQualityCheckTableService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping(value = "/api/elink/dqc/rule", produces = "application/json")
@RequiredArgsConstructor
public class DataQualityCheckRuleController {

    /**
     * Permission code shared by all six write endpoints for tables and fields.
     */
    private static final String CODE_ELINK_DATA_QUALITY_RULE = "elink_dqc_rule";

    private final DataQualityCheckTableService dataQualityCheckTableService;
    private final DataQualityCheckFieldService dataQualityCheckFieldService;

    /**
     * Both parameters are required request parameters, so Spring rejects a request that lacks
     * projectId or eventId before either service runs.
     */
    @PostMapping("/detail")
    public R<?> fetchDetailDQCRules(@RequestParam Integer projectId,
                                              @RequestParam Integer eventId) {
        List<DataQualityCheckTable> tables = dataQualityCheckTableService.findByProjectEvent(projectId, eventId);
        List<DataQualityCheckField> fields = dataQualityCheckFieldService.findByProjectEvent(projectId, eventId);
        // A capacity of 4 holds the two entries under the default 0.75 load factor (4 × 0.75 = 3)
        // without resizing. The client reads them by the keys tables and fields.
        Map<String, Object> result = new HashMap<>(4);
        result.put("tables", tables);
        result.put("fields", fields);
        return R.DATA(result);
    }

    @PostMapping("/table")
    @ActionAccessControl(value = CODE_ELINK_DATA_QUALITY_RULE, name = "数据质检规则", module = ElinkPlugin.MODULE_ETL)
    public R<String> createDQCTable(@RequestBody DataQualityCheckTable data) {
        String userId = CurrentUser.getUserIdNonNull();
        // The service's return value is not used; only a fixed success message goes back.
        dataQualityCheckTableService.create(data, userId);
        return R.OK("新增表级别数据质检规则成功");
    }

    @PutMapping("/table")
    @ActionAccessControl(value = CODE_ELINK_DATA_QUALITY_RULE, name = "数据质检规则", module = ElinkPlugin.MODULE_ETL)
    public R<?> modifyDQCTable(@RequestBody DataQualityCheckTable data) {
        String userId = CurrentUser.getUserIdNonNull();
        // The id to update travels inside the body; this handler does not check it.
        dataQualityCheckTableService.modify(data, userId);
        return R.OK("更新表级别数据质检规则成功");
    }

    @DeleteMapping("/table")
    @ActionAccessControl(value = CODE_ELINK_DATA_QUALITY_RULE, name = "数据质检规则", module = ElinkPlugin.MODULE_ETL)
    public R<?> removeDQCTable(@RequestParam Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        // The entity class is passed along with the id and user, the same call shape used for
        // field rules below.
        int ret = dataQualityCheckTableService.remove(id, userId, DataQualityCheckTable.class);
        // Any count other than one throws IllegalArgumentException, so a missing id never returns
        // the success message.
        Assert.isTrue(ret == 1, "数据操作失败");
        return R.OK("删除表级别数据质检规则成功");
    }

    @PostMapping("/field")
    @ActionAccessControl(value = CODE_ELINK_DATA_QUALITY_RULE, name = "数据质检规则", module = ElinkPlugin.MODULE_ETL)
    public R<String> createDQCField(@RequestBody DataQualityCheckField data) {
        String userId = CurrentUser.getUserIdNonNull();
        // As with tables, the create result is not used and the creating user is the current one.
        dataQualityCheckFieldService.create(data, userId);
        return R.OK("新增字段级别数据质检规则成功");
    }

    @PutMapping("/field")
    @ActionAccessControl(value = CODE_ELINK_DATA_QUALITY_RULE, name = "数据质检规则", module = ElinkPlugin.MODULE_ETL)
    public R<?> modifyDQCField(@RequestBody DataQualityCheckField data) {
        String userId = CurrentUser.getUserIdNonNull();
        dataQualityCheckFieldService.modify(data, userId);
        return R.OK("更新字段级别数据质检规则成功");
    }

    @DeleteMapping("/field")
    @ActionAccessControl(value = CODE_ELINK_DATA_QUALITY_RULE, name = "数据质检规则", module = ElinkPlugin.MODULE_ETL)
    public R<?> removeDQCField(@RequestParam Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        // Same single-row check as table removal, using the field entity class.
        int ret = dataQualityCheckFieldService.remove(id, userId, DataQualityCheckField.class);
        Assert.isTrue(ret == 1, "数据操作失败");
        return R.OK("删除字段级别数据质检规则成功");
    }

}
