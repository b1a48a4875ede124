/*
 * Exposes REST endpoints under /api/elink/script/template for paging, creating, updating and
 * deleting CommonScript records. Each handler delegates to CommonScriptService and wraps the
 * outcome in R. The three write handlers share one action-access code under the script-box module
 * and record the affected id on the injected UserOperation for the operation log. Paging carries
 * no access annotation and writes no log entry.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.ElinkPlugin;
import com.syrotro.station.elink.model.CommonScript;
import com.syrotro.station.elink.service.CommonScriptService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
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

@Slf4j
@RestController
@RequestMapping(value = "/api/elink/script/template", produces = "application/json")
@RequiredArgsConstructor
public class CommonScriptController {

    /**
     * One permission code, shared by create, update and delete alike.
     */
    private static final String CODE_ELINK_SCRIPT_TEMPLATE = "elink_script_template";

    private final CommonScriptService commonScriptService;

    @PostMapping("/page")
    public R<PageResult<CommonScript>> getCommonScriptPage(@RequestBody PageQuery<CommonScript> pageQuery) {
        return R.DATA(commonScriptService.pageList(pageQuery));
    }

    @PostMapping("")
    @ActionAccessControl(value = CODE_ELINK_SCRIPT_TEMPLATE, name = "脚本模版管理", module = ElinkPlugin.MODULE_SCRIPTBOX)
    public R<CommonScript> addCommonScript(@RequestBody CommonScript data,
                                     @Operation(operate = "新增了", target = "脚本模版") UserOperation operation) {
        // The current user's id is passed to the service as the acting user.
        String userId = CurrentUser.getUserIdNonNull();
        Integer id = commonScriptService.create(data, userId);
        // The generated id is turned into text for the log target; a null id would become the
        // four-letter string "null".
        operation.targetId("" + id);
        return R.OK("新增脚本模版成功");
    }

    @PutMapping("")
    @ActionAccessControl(value = CODE_ELINK_SCRIPT_TEMPLATE, name = "脚本模版管理", module = ElinkPlugin.MODULE_SCRIPTBOX)
    public R<Integer> updateCommonScript(@RequestBody CommonScript data,
                                         @Operation(operate = "更新了", target = "脚本模版") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        commonScriptService.modify(data, userId);
        // The logged id is the one from the request body, not one returned by the service.
        operation.targetId("" + data.getId());
        return R.OK("更新脚本模版成功");
    }

    @DeleteMapping("")
    @ActionAccessControl(value = CODE_ELINK_SCRIPT_TEMPLATE, name = "脚本模版管理", module = ElinkPlugin.MODULE_SCRIPTBOX)
    public R<Integer> deleteCommonScript(Integer id,
                                         @Operation(operate = "删除了", target = "脚本模版") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // remove returns an affected-row count, and the entity class tells the shared remove which
        // record type to delete.
        int ret = commonScriptService.remove(id, userId, CommonScript.class);
        // Any count other than exactly one, for example 0, throws IllegalArgumentException with
        // this message before the log target is set.
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId("" + id);
        return R.OK("删除脚本模版成功");
    }

}
