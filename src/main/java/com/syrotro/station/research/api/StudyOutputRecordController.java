/*
 * Lists, re-runs, tracks, downloads and deletes export task records. The page endpoint pins its
 * query to the subject output type. Before returning, it clears the file path on any record whose
 * file the service reports missing, so clients see a path only for files present at query time.
 * The other endpoints pass a task id or file path straight to the service, and progress and file
 * check wrap the service value in an R directly.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.aop.PermissionedQuery;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.output.task.OutputType;
import com.syrotro.station.research.service.OutputTaskRecordService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

/**
 * 下载任务记录接口
 */
@Slf4j
@RestController
@RequestMapping("/api/study/output/record")
@RequiredArgsConstructor
public class StudyOutputRecordController {

    private final OutputTaskRecordService outputTaskRecordService;

    /**
     * 分页查询下载记录
     */
    @ActionAccessControl(value = "research_output_record", name = "数据导出", module = "research_index")
    @PostMapping("/page")
    public R<PageResult<OutputTaskRecord>> getOutputTaskRecordPage(@RequestBody PageQuery<OutputTaskRecord> pageQuery) {
        String userId = CurrentUser.getUserIdNonNull();
        // Any output type the client sent is overwritten, so the query always asks for subject
        // exports; the body's query object must not be null here.
        pageQuery.getQuery().setOutputType(OutputType.subject.name());
        // The user id is passed along with the query; how it narrows the results is left to the
        // service.
        PageResult<OutputTaskRecord> result = outputTaskRecordService.getTaskRecords(pageQuery, userId);
        checkFilepath(result.getItems());
        return R.DATA(result);
    }

    /**
     * 检测导出文件是否存在，不存在时清空文件路径
     */
    private void checkFilepath(List<OutputTaskRecord> records) {
        if(CollectionUtils.isNotEmpty(records)) {
            for (OutputTaskRecord record : records) {
                String filepath = record.getFilepath();
                if(StringUtils.isNotBlank(filepath)) {
                    // One existence check is made per record that has a path, so a page with 10
                    // such records makes 10 calls.
                    boolean fileExists = outputTaskRecordService.checkFileExists(filepath);
                    if(!fileExists) {
                        record.setFilepath(null);
                    }
                }
            }
        }
    }

    /**
     * 重做下载任务
     */
    @PermissionedQuery
    @ActionAccessControl(value = "research_output_record", name = "数据导出", module = "research_index")
    @PostMapping("/redo")
    public R<?> redoOutputTask(@RequestParam Integer taskId,
                        @Operation(operate = "新增了", target = "导出记录") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // createFromRecord returns the id of a new record built from taskId, and it is that new
        // id, not taskId, that gets logged.
        Integer id = outputTaskRecordService.createFromRecord(taskId, userId);
        operation.targetId(id + "");
        return R.OK("新增导出记录成功");
    }

    /**
     * 检查下载任务进度
     */
    @GetMapping("/progress")
    public R<Integer> getTaskProgress(@RequestParam Integer taskId) {
        // Wraps the service value with the R constructor rather than R.DATA.
        return new R<>(outputTaskRecordService.fetchProcess(taskId));
    }

    /**
     * 检查指定文件是否存在
     */
    @GetMapping("/check/file")
    public R<Boolean> checkFile(@RequestParam String filepath) {
        return new R<>(outputTaskRecordService.checkFileExists(filepath));
    }

    /**
     * 下载导出文件
     */
    @ActionAccessControl(value = "research_output_record", name = "数据导出", module = "research_index")
    @GetMapping("/file")
    public void downloadFile(@RequestParam String filepath, HttpServletResponse response) throws IOException {
        // The service writes the file to the response itself, so this method returns nothing.
        outputTaskRecordService.downloadFile(filepath, response);
    }

    /**
     * 删除下载记录
     */
    @ActionAccessControl(value = "research_output_record", name = "数据导出", module = "research_index")
    @DeleteMapping("")
    public R<Integer> deleteOutputTaskRecord(Integer id, @Operation(operate = "删除了", target = "导出记录") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // Unlike the other delete endpoints, no row count is asserted here; the success message
        // follows any removeRecord call that does not throw.
        outputTaskRecordService.removeRecord(id, userId);
        operation.targetId(id + "");
        return R.OK("删除导出记录成功");
    }

}
