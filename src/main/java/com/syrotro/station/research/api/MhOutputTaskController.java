/*
 * Exposes HTTP endpoints that start data exports from a HistoryOutputParam body. Three of the
 * endpoints serialize the body to JSON and pass it, with an export type, the param's description
 * and an immediacy flag, to the task delegate, which returns an OutputTaskRecord. The endpoints
 * then answer either with that record's file path or failure cause, or with just its id. One
 * further endpoint skips the record and asks the document service directly for a file path.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.aop.PermissionedQuery;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.output.OutputTaskDelegete;
import com.syrotro.station.research.param.HistoryOutputParam;
import com.syrotro.station.research.service.MhDocOutputService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.JsonUtil;

/**
 * 数据导出
 *
 */
@Slf4j
@RestController
@RequestMapping("/api/research/output")
@RequiredArgsConstructor
public class MhOutputTaskController {

    /**
     * Builds the task records for the first three endpoints; each of them reads its reply from the
     * record it returns.
     */
    private final OutputTaskDelegete outputTaskDelegete;

    /**
     * Used only by the direct export endpoint.
     */
    private final MhDocOutputService mhDocOutputService;

    /**
     * 使用异步导出方式
     */
    @PermissionedQuery
    @PostMapping("/mh/task")
    @ActionAccessControl(value = "research_output_record", name = "数据导出",
            module = "research_index")
    public R<?> addMhOutputTask(@RequestBody HistoryOutputParam param,
                                @RequestParam(required = false, defaultValue = "history") String outputType,
                                @RequestParam(required = false, defaultValue = "false") Boolean immdiately) {
        // The output type defaults to "history" when the request parameter is absent, and the flag
        // defaults to false, so unboxing it in the next check cannot meet null.
        OutputTaskRecord data = outputTaskDelegete.createTaskRecord(JsonUtil.toJson(param), outputType,
                param.buildDesc(), immdiately);
        if (immdiately) {
            // An immediate call expects the record to already carry its outcome: the file path on
            // success, or the failure cause otherwise.
            return data.successed() ? R.data(data.getFilepath()) : R.FAILED(data.getFailCause());
        }
        // Without the flag, only the new record's id goes back; the caller can use it with the
        // record endpoints to follow the task.
        return R.data(data.getId(), "新增导出记录成功");
    }

    @PermissionedQuery
    @PostMapping("/hospital")
    public R<?> doHospitalPatientsOutput(@RequestBody HistoryOutputParam param,
                                         @RequestParam(required = false, defaultValue = "true") Boolean immdiately) {
        // Rejects the request with an IllegalArgumentException before any record is created when
        // the base part of the body has no hospital id picked.
        Assert.isTrue(param.getBase().hospitalIdPicked(), "未指定医院ID");
        // This always uses the "bycolumns" type. The reply is built from success or failure even
        // when the caller passes false for the flag.
        OutputTaskRecord data = outputTaskDelegete.createTaskRecord(JsonUtil.toJson(param), "bycolumns",
                param.buildDesc(), immdiately);
        return data.successed() ? R.data(data.getFilepath()) : R.FAILED(data.getFailCause());
    }

    @PermissionedQuery
    @PostMapping("/bycolumns")
    public R<?> doOutputByColumns(@RequestBody HistoryOutputParam param,
                                  @RequestParam(required = false, defaultValue = "true") Boolean immdiately) {
        // Same call as the hospital endpoint but without the hospital check; the flag defaults to
        // true here.
        OutputTaskRecord data = outputTaskDelegete.createTaskRecord(JsonUtil.toJson(param), "bycolumns",
                param.buildDesc(), immdiately);
        return data.successed() ? R.data(data.getFilepath()) : R.FAILED(data.getFailCause());
    }

    /**
     * 使用同步导出方式
     */
    @PermissionedQuery
    @PostMapping("/mh")
    @ActionAccessControl(value = "research_output_record", name = "数据导出",
            module = "research_index")
    public R<?> executeOutputTask(@RequestBody HistoryOutputParam param) {
        // The second argument is passed as null. The returned path is sent back as is, and no task
        // record is involved.
        String filepath = mhDocOutputService.exportDocToExcel(param, null);
        return R.DATA(filepath);
    }

}
