/*
 * Runs one export task from start to finish. It resolves the handler by output type, marks the
 * task started, lets the handler write the file, and optionally moves it to object storage. It
 * then records success with the final path. Every exception is caught and turned into a failed
 * task, so nothing propagates to the scheduler or the async executor.
 */
package com.syrotro.station.research.output.task;

import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.service.OutputTaskRecordService;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.station.core.cache.ParamCache;
import org.station.core.config.BasicConfig;
import org.station.core.exception.CodedException;
import org.station.core.oss.FileUpload;
import org.station.core.oss.OssUtil;

/**
 * 导出任务
 */
@Slf4j
@Component
@AllArgsConstructor
public class DocsOutputHandlerFactory {
    private final List<DocsOutputHandler> handlers;
    private final OutputTaskRecordService taskRecordService;
    private final BasicConfig basicConfig;

    /**
     * The first handler in list order whose type matches, ignoring case, wins; no match throws a
     * plain RuntimeException.
     */
    private DocsOutputHandler instance(String type) {
        for (DocsOutputHandler handler : handlers) {
            if (handler.type().equalsIgnoreCase(type)) {
                return handler;
            }
        }
        throw new RuntimeException("不支持的导出类型");
    }

    private void handleOutput(OutputTaskRecord record) {
        Integer taskId = record.getId();
        try {
            // The handler is resolved before markTaskStart, so an unsupported type fails the task
            // without marking it started, and the failure reason is the generic one.
            DocsOutputHandler handler = this.instance(record.getOutputType());

            // 标记任务为处理中
            taskRecordService.markTaskStart(taskId, record.getVersion() + 1);

            String filepath = handler.export(record);
            // Only when the qa_export_file_loc parameter equals "oss", ignoring case, is the
            // handler's path read as relative to the output directory and uploaded. After the
            // upload, the stored path becomes the storage link; otherwise the local path is
            // stored.
            if ("oss".equalsIgnoreCase(ParamCache.getValue("qa_export_file_loc"))) {
                File tempFile = Paths.get(basicConfig.getOutputPath(), filepath).toFile();
                // 上传临时文件到 oss 并删除
                FileUpload fu = OssUtil.upload(tempFile, false);
                boolean delete = tempFile.delete();
                // If the local copy cannot be deleted, the task is marked failed and
                // markTaskSucceed is skipped, even though the upload already happened.
                if (!delete) {
                    taskRecordService.markTaskFailed(record.getId(), "临时文件删除异常");
                    return;
                }
                filepath = fu.link();
            }

            // 完成记录
            taskRecordService.markTaskSucceed(taskId, filepath);
        } catch (CodedException e) {
            // Coded exceptions, such as OutputException or OutputTaskCanceledException, store
            // their own message; all other exceptions store a generic text.
            log.error("导出异常 {}", e.getMessage());
            taskRecordService.markTaskFailed(record.getId(), e.getMessage());
        } catch (Exception e) {
            log.error("导出执行异常", e);
            taskRecordService.markTaskFailed(record.getId(), "失败");
        }
    }

    public void doOutputSync(OutputTaskRecord record) {
        this.handleOutput(record);
    }

    @Async("researchOutputTaskExecutor")
    public void doOutputAsync(OutputTaskRecord record) {
        this.handleOutput(record);
    }
}
