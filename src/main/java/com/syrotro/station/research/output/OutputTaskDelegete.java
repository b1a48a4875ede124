/*
 * Creates export task records stamped with the current project and user, and reads them back by
 * id. When asked to run immediately, it runs the export synchronously right after the insert.
 */
package com.syrotro.station.research.output;

import com.syrotro.station.elink.model.TaskStatus;
import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.output.task.DocsOutputHandlerFactory;
import com.syrotro.station.research.service.OutputTaskRecordService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.auth.CurrentProject;
import org.station.core.auth.CurrentUser;

@Component
@RequiredArgsConstructor
public class OutputTaskDelegete {

    private final OutputTaskRecordService taskRecordService;
    private final DocsOutputHandlerFactory docsOutputHandlerFactory;

    public OutputTaskRecord taskRecord(Integer taskId) {
        return taskRecordService.get(taskId);
    }

    public OutputTaskRecord createTaskRecord(
            String paramJson,
            String outputType,
            String taskDesc,
            boolean runImmdiately
    ) {
        OutputTaskRecord record = new OutputTaskRecord();
        record.setProjectId(CurrentProject.projectId());
        record.setParamJson(paramJson);
        record.setOutputType(outputType);
        record.setTaskDesc(taskDesc);
        record.setCreateUser(CurrentUser.getUserIdNonNull());
        // A task that runs immediately is stored as process, and any other task as created.
        TaskStatus taskStatus = runImmdiately ? TaskStatus.process : TaskStatus.created;
        record.setTaskStatus(taskStatus.name());
        record.setVersion(0);
        int ret = taskRecordService.insertOne(record);
        // The insert must report exactly one row, otherwise Spring's Assert throws
        // IllegalArgumentException and no export runs.
        Assert.isTrue(ret == 1, "数据库操作失败");
        if (runImmdiately) {
            // The export runs on the calling thread before this method returns.
            docsOutputHandlerFactory.doOutputSync(record);
        }
        // The result comes from a fresh read through the service, not from the local record
        // object.
        return taskRecordService.get(record.getId());
    }
}
