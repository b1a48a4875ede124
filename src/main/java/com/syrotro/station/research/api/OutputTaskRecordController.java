/*
 * Serves the export task records: paged listing for the current user and project, re-running a
 * past task, progress polling, file checks, download, marking as downloaded and deletion. Listing
 * post-processes its page by clearing the file path of any record whose local file the service
 * reports as missing. The file endpoints pass the caller's path straight to the service.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.aop.PermissionedQuery;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.service.OutputTaskRecordService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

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
import org.station.core.auth.CurrentProject;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

/**
 * 数据导出任务记录表
 *
 */
@Slf4j
@RestController
@RequestMapping("/api/research/output/record")
@RequiredArgsConstructor
public class OutputTaskRecordController {

    /**
     * All record, file and progress operations go through this service.
     */
    private final OutputTaskRecordService outputTaskRecordService;

    @PostMapping("/page")
    public R<PageResult<OutputTaskRecord>> getOutputTaskRecordPage(@RequestBody PageQuery<OutputTaskRecord> pageQuery) {
        // Throws when no user is logged in; the id is then passed to the service with the query.
        String userId = CurrentUser.getUserIdNonNull();
        // A body without a query object fails with a NullPointerException carrying this message
        // instead of failing later in setProjectId.
        Objects.requireNonNull(pageQuery.getQuery(), "查询条件为空");
        // Overwrites any project id sent by the client, so the listing is always scoped to the
        // current project.
        pageQuery.getQuery().setProjectId(CurrentProject.projectId());
        PageResult<OutputTaskRecord> result = outputTaskRecordService.getTaskRecords(pageQuery, userId);
        // Runs after the page is fetched, changing only the items about to be returned.
        checkFilepath(result.getItems());
        return R.DATA(result);
    }

    // 校验filepath
    private void checkFilepath(List<OutputTaskRecord> records) {
        // A null or empty item list is left alone.
        if (CollectionUtils.isNotEmpty(records)) {
            for (OutputTaskRecord record : records) {
                String filepath = record.getFilepath();
                if (StringUtils.isNotBlank(filepath) && !filepath.startsWith("http")) {
                    // One existence check is made per qualifying record, so a page of N local
                    // paths costs N service calls.
                    boolean fileExists = outputTaskRecordService.checkFileExists(filepath);
                    if (!fileExists){
                        // A missing file shows up to the client as a record with no path.
                        record.setFilepath(null);
                    }
                }
            }
        }
    }

    @PermissionedQuery
    @PostMapping("/redo")
    @ActionAccessControl(value = "research_output_record", name = "数据导出",
            module = "research_index")
    public R<?> redoOutputTask(@RequestParam Integer taskId,
                               @Operation(operate = "新增了", target = "导出记录") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // The service builds a new record from the task with the given id; the new id is logged,
        // but the reply carries only a message.
        Integer id = outputTaskRecordService.createFromRecord(taskId, userId);
        operation.targetId(id + "");
        return R.OK("新增导出记录成功");
    }

    @GetMapping("/progress")
    public R<Integer> getTaskProgress(@RequestParam Integer taskId) {
        // Wraps the service's integer progress value directly in the response.
        return new R<>(outputTaskRecordService.fetchProcess(taskId));
    }

    @GetMapping("/check/file")
    public R<Boolean> checkFile(@RequestParam String filepath) {
        return new R<>(outputTaskRecordService.checkFileExists(filepath));
    }

    @GetMapping("/file")
    public void downloadFile (@RequestParam String filepath, HttpServletResponse response) throws IOException {
        // The service writes the file into the response itself, so nothing is returned here.
        outputTaskRecordService.downloadFile(filepath, response);
    }

    @PostMapping("/download")
    public R<Boolean> updateDownloadByFilepath (@RequestParam String filepath) {
        // Reports true when at least one record with this path was updated, and false when none
        // matched.
        return new R<>(outputTaskRecordService.updateDownloadByFilepath(filepath) > 0);
    }

    @DeleteMapping("")
    public R<Integer> deleteOutputTaskRecord(Integer id) {
        // Requires a logged-in user; the id is passed to the service together with the user id.
        String userId = CurrentUser.getUserIdNonNull();
        outputTaskRecordService.removeRecord(id, userId);
        // Echoes the requested id whatever the service did, and may echo null if no id was sent.
        return R.DATA(id);
    }

}
