/*
 * REST endpoints under /api/esource/emrDb that pass each request to EsourceEmrDbService and wrap
 * the answer in R. Paging, add, update, delete and field initialisation are guarded by
 * ActionAccessControl keys built from MODULE_ESOURCE_EMR plus a suffix. Add, update, delete and
 * field initialisation also fill a UserOperation with the affected id after the service call. The
 * two field lookup endpoints at the end carry neither annotation.
 */
package com.syrotro.station.esource.api;

import static org.station.core.tool.api.R.DATA;
import static org.station.core.tool.api.R.OK;

import com.syrotro.station.esource.EsourcePlugin;
import com.syrotro.station.esource.common.EsourceEmrDbService;
import com.syrotro.station.esource.common.model.EsourceEmrDb;
import com.syrotro.station.esource.common.vo.EsourceEmrDbVo;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

@Slf4j
@RestController
@RequestMapping("/api/esource/emrDb")
@AllArgsConstructor
public class EsourceEmrDbController {

    /**
     * Injected through the Lombok-generated constructor, which Spring uses because it is the
     * class's only constructor.
     */
    private final EsourceEmrDbService service;

    @GetMapping(value = "/pageList")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_EMR,
        name = "EMR仓库管理",
        module = EsourcePlugin.MODULE_ESOURCE_EMR
    )
    public R<PageResult<EsourceEmrDbVo>> pageList(EsourceEmrDbVo query, Integer pageIndex, Integer pageSize) {
        PageResult<EsourceEmrDbVo> pageList = service.pageList(query, pageIndex, pageSize);
        return new R<>(pageList);
    }

    @PostMapping(value = "/add")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_EMR + "_add",
        name = "EMR仓库添加",
        module = EsourcePlugin.MODULE_ESOURCE_EMR
    )
    public R<EsourceEmrDb> add(@RequestBody EsourceEmrDb ent,
        @Operation(operate = "EMR仓库添加", target = "EMR仓库管理") UserOperation operation) {
        service.add(ent);
        // The id is read from the same entity object after add, so an id assigned to it during the
        // add is the one logged; the permission key for this endpoint resolves to
        // esource_emrDb_add.
        operation.setId("" + ent.getId());
        return DATA(ent);
    }

    @PutMapping(value = "/update")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_EMR + "_edit",
        name = "EMR仓库修改",
        module = EsourcePlugin.MODULE_ESOURCE_EMR
    )
    public R<Integer> updateInfo(@RequestBody EsourceEmrDb ent, @Operation(operate = "EMR仓库修改", target = "EMR仓库管理") UserOperation operation) {
        // Returns the service's Integer result as is; the logged id comes from the request body,
        // not from the stored row.
        Integer result = service.save(ent);
        operation.setId("" + ent.getId());
        return DATA(result);
    }

    @DeleteMapping(value = "/delete")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_EMR + "_del",
        name = "EMR仓库删除",
        module = EsourcePlugin.MODULE_ESOURCE_EMR
    )
    public R<Integer> delete(Integer id, @Operation(operate = "EMR仓库删除", target = "EMR仓库管理") UserOperation operation) {
        Integer result = service.delete(id);
        // String concatenation turns a missing id parameter into the text null rather than
        // failing.
        operation.setId("" + id);
        return DATA(result);
    }

    @PostMapping(value = "/initFields")
    @ActionAccessControl(
        value = EsourcePlugin.MODULE_ESOURCE_EMR + "_init",
        name = "EMR仓库初始化",
        module = EsourcePlugin.MODULE_ESOURCE_EMR
    )
    public R<String> initFields(Integer id,
        @Operation(operate = "EMR仓库字段初始化", target = "EMR仓库管理") UserOperation operation) {
        service.initFields(id);
        operation.setId(""+id);
        return OK("OK!");
    }

    @GetMapping(value = "/allfield")
    public R<?> findTableFieldsByPrefix(String prefix) {
        return DATA(service.getTableFieldByPrefix(prefix));
    }

    @PostMapping(value = "/field/bynames")
    public R<?> findTableFieldsByPrefix(@RequestBody Set<String> names) {
        return DATA(service.getTableFieldByNames(names));
    }

}
