/*
 * Keeps export task records and their progress. A new task starts as "created" (createFromRecord).
 * getOneWithLock claims one with a version check and moves it to "process". markTotalCount and
 * markTaskStart then update the row, and markTaskSucceed or markTaskFailed ends the task. Progress
 * lives in Redis under PROCESS_PREFIX plus the task id, written by recordProcess and read by
 * fetchProcess. removeRecord soft-deletes a task and, if it is running, marks it canceled so
 * checkIsTaskCanceled reports it. Downloads resolve paths only inside the configured output
 * directory.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.elink.model.TaskStatus;
import com.syrotro.station.research.mapper.OutputTaskRecordMapper;
import com.syrotro.station.research.model.OutputTaskRecord;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.station.core.config.BasicConfig;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Service
@AllArgsConstructor
@Slf4j
public class OutputTaskRecordService extends IntIdService<OutputTaskRecord> {
    /**
     * Redis key prefix for progress values, for example task 42 uses key "RESEARCH:OUTPUT:42".
     */
    public static final String PROCESS_PREFIX = "RESEARCH:OUTPUT:";

    private final BasicConfig config;
    private final StringRedisTemplate redisTemplate;

    /**
     * Copies project, parameters, output type and description from an existing record into a new
     * row. Status is reset to created and download and version to 0, so getOneWithLock can claim
     * it. Returns the id found on the record after insertOne. An assert fails if the source is
     * missing or the insert count is not 1.
     */
    public Integer createFromRecord(@NonNull Integer taskId, String userId) {
        OutputTaskRecord origin = get(taskId);
        Assert.notNull(origin, "导出记录不存在");
        OutputTaskRecord record = new OutputTaskRecord();
        record.setProjectId(origin.getProjectId());
        record.setParamJson(origin.getParamJson());
        record.setOutputType(origin.getOutputType());
        record.setTaskDesc(origin.getTaskDesc());
        record.setCreateUser(userId);
        record.setTaskStatus(TaskStatus.created.name());
        record.setDownload(0);
        record.setVersion(0);
        int ret = insertOne(record);
        Assert.isTrue(ret == 1, "导出任务添加失败");
        return record.getId();
    }

    /**
     * Soft-deletes by setting status DELETED through a partial record carrying only id, status,
     * modifier and possibly task status. An id with no record returns without doing anything.
     */
    public void removeRecord(@NonNull Integer id, String userId) {
        OutputTaskRecord record = get(id);
        if (Objects.isNull(record)) return;
        OutputTaskRecord query = new OutputTaskRecord();
        query.setId(id);
        query.setStatus(IBaseDto.DELETED);
        query.setModifyUser(userId);
        // Only a running task is switched to canceled, so checkIsTaskCanceled can see it; created
        // or finished tasks keep their task status.
        if (Objects.equals(record.getTaskStatus(), TaskStatus.process.name())) {
            query.setTaskStatus(TaskStatus.canceled.name());
            log.info("标记导出任务{}为取消状态", id);
        }
        int ret = update(query);
        Assert.isTrue(ret == 1, "数据库更新操作失败");
    }

    /**
     * True only when a row with this id has task status canceled; a null id gives false.
     */
    public boolean checkIsTaskCanceled(@Nullable Integer id) {
        if (Objects.isNull(id)) return false;
        OutputTaskRecord query = new OutputTaskRecord();
        query.setId(id);
        query.setTaskStatus(TaskStatus.canceled.name());
        List<OutputTaskRecord> items = selectList(query);
        return CollectionUtils.isNotEmpty(items);
    }

    /**
     * Lists only normal (not deleted) rows created by userId, with optional project, type and
     * creation-time filters. Both time bounds are inclusive. paramJson is left out of the selected
     * columns.
     */
    public PageResult<OutputTaskRecord> getTaskRecords(@NonNull PageQuery<OutputTaskRecord> pageQuery, @NonNull String userId) {
        OutputTaskRecord query = pageQuery.getQuery();
        Assert.notNull(query, "查询对象为空");
        Assert.isTrue(StringUtils.isNotBlank(userId), "用户ID为空");

        Condition condition = new Condition(OutputTaskRecord.class);
        condition.excludeProperties(new String[] {"paramJson"});
        Example.Criteria criteria = condition.createCriteria()
                .andEqualTo("status", IBaseDto.NORMAL)
                .andEqualTo("createUser", userId);
        if (query.getProjectId() != null) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (query.getOutputType() != null) {
            criteria.andEqualTo("outputType", query.getOutputType());
        }
        if (query.getStartTime() != null) {
            criteria.andGreaterThanOrEqualTo("createTime", query.getStartTime());
        }
        if (query.getEndTime() != null) {
            criteria.andLessThanOrEqualTo("createTime", query.getEndTime());
        }

        condition.orderBy("createTime").desc();

        return selectPageWithCondition(pageQuery, condition);
    }

    /**
     * Streams the file as an attachment, then marks the matching record downloaded through the
     * mapper. If the copy throws, the download update is skipped. The name is URL-encoded as
     * UTF-8, so a space becomes "+". The same encoded name is also sent in the "fn" header.
     */
    public void downloadFile(String filepath, HttpServletResponse response) throws IOException {
        Assert.isTrue(StringUtils.isNotBlank(filepath), "文件路径为空");
        File file = resolveOutputFile(filepath);
        Assert.isTrue(file.exists(), "下载的文件不存在");

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/octet-stream");
        response.setCharacterEncoding("UTF-8");

        String filename = URLEncoder.encode(file.getName(), StandardCharsets.UTF_8);
        response.setHeader("Content-Disposition", "attachment;filename=" + filename);
        response.setHeader("fn", filename);

        // Try-with-resources closes only the file stream; the response stream is left to the
        // container.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            IOUtils.copy(in, response.getOutputStream());
        }

        ((OutputTaskRecordMapper)mapper).updateDownloadByFielpath(filepath);
    }

    /**
     * Returns the number of rows the mapper update touched.
     */
    public int updateDownloadByFilepath(String filepath) {
        Assert.isTrue(StringUtils.isNotBlank(filepath), "文件路径为空");
        return ((OutputTaskRecordMapper)mapper).updateDownloadByFielpath(filepath);
    }

    /**
     * A path that escapes the output directory fails the assert instead of returning false.
     */
    public boolean checkFileExists(String filepath) {
        Assert.isTrue(StringUtils.isNotBlank(filepath), "导出文件路径为空");
        return resolveOutputFile(filepath).exists();
    }

    /**
     * Joins filepath under the configured output path, normalizes both paths and requires the
     * target to stay under the base. For example, with base /data/out, "a/../../etc/x" normalizes
     * to /data/etc/x and is rejected. Path.startsWith compares whole name elements, so /data/out2
     * does not count as being under /data/out.
     */
    private File resolveOutputFile(String filepath) {
        Path base = Paths.get(config.getOutputPath()).toAbsolutePath().normalize();
        Path target = Paths.get(config.getOutputPath(), filepath).toAbsolutePath().normalize();
        Assert.isTrue(target.startsWith(base), "文件路径不合法");
        return target.toFile();
    }

    private String processKey(Integer id) {
        return PROCESS_PREFIX + id;
    }

    /**
     * Returns the stored rate, or 0 when the key is missing, expired or not an integer.
     * markTaskFailed stores -1 and markTaskSucceed stores 100.
     */
    public Integer fetchProcess(@NonNull Integer id) {
        String processKey = processKey(id);
        String result = redisTemplate.opsForValue().get(processKey);
        if (result != null) {
            try {
                return Integer.valueOf(result);
            } catch (Exception e) {
                // ignore
            }
        }
        return 0;
    }

    /**
     * Each write stores the rate with a 1800-second (30-minute) expiry and resets that timer. A
     * null taskId is ignored.
     */
    public void recordProcess(@Nullable Integer taskId, @NonNull Integer rate) {
        if (Objects.isNull(taskId)) return;
        String processKey = processKey(taskId);
        redisTemplate.opsForValue().set(processKey, rate.toString(), 30 * 60, TimeUnit.SECONDS);
    }

    /**
     * Optimistic claim on one created task. The update matches both id and the version that was
     * read, then sets status process and version+1. For example, two callers read version 3; the
     * first changes it to 4, so the second matches 0 rows and gets null.
     */
    public OutputTaskRecord getOneWithLock() {
        OutputTaskRecord task = ((OutputTaskRecordMapper)mapper).selectOneByTaskStatus(TaskStatus.created.name());
        if (task == null) return null;
        Condition query = new Condition(OutputTaskRecord.class);
        query.createCriteria().andEqualTo("id", task.getId())
                .andEqualTo("version", task.getVersion());
        task.setTaskStatus(TaskStatus.process.name());
        task.setVersion(task.getVersion() + 1);

        // Only status and version are set, so the selective update writes just those two columns.
        OutputTaskRecord entity = new OutputTaskRecord();
        entity.setTaskStatus(task.getTaskStatus());
        entity.setVersion(task.getVersion());

        int ret = mapper.updateByExampleSelective(entity, query);
        if (ret < 1) return null;
        return task;
    }

    /**
     * Stores the cause, failed status and stop time, then sets progress to -1. The assert runs
     * first, so progress is not written when no row was updated.
     */
    public void markTaskFailed(@Nullable Integer taskId, String msg) {
        if (Objects.isNull(taskId)) return;
        OutputTaskRecord record = new OutputTaskRecord();
        record.setId(taskId);
        record.setFailCause(msg);
        record.setTaskStatus(TaskStatus.failed.name());
        record.setStopDate(new Date());
        int ret = mapper.updateByPrimaryKeySelective(record);
        Assert.isTrue(ret == 1, "记录更新失败");
        recordProcess(taskId, -1);
    }

    /**
     * Saves the output file path that downloadFile and updateDownloadByFilepath later match on,
     * and sets progress to 100.
     */
    public void markTaskSucceed(@Nullable Integer taskId, @NonNull String filePath) {
        if (Objects.isNull(taskId)) return;
        OutputTaskRecord record = new OutputTaskRecord();
        record.setId(taskId);
        record.setFilepath(filePath);
        record.setTaskStatus(TaskStatus.succeed.name());
        record.setStopDate(new Date());
        int ret = mapper.updateByPrimaryKeySelective(record);
        Assert.isTrue(ret == 1, "记录更新失败");
        recordProcess(taskId, 100);
    }

    public void markTotalCount(@Nullable Integer taskId, int totalCount) {
        if (Objects.isNull(taskId)) return;
        OutputTaskRecord record = new OutputTaskRecord();
        record.setId(taskId);
        record.setTotalCount(totalCount);
        int ret = mapper.updateByPrimaryKeySelective(record);
        Assert.isTrue(ret == 1, "记录更新失败");
    }

    /**
     * Sets status process, the given version and a start time by primary key, with no version
     * condition.
     */
    public void markTaskStart(@Nullable Integer taskId, Integer nVersion) {
        if (Objects.isNull(taskId)) return;
        OutputTaskRecord record = new OutputTaskRecord();
        record.setId(taskId);
        record.setTaskStatus(TaskStatus.process.name());
        record.setVersion(nVersion);
        record.setStartDate(new Date());
        int ret = mapper.updateByPrimaryKeySelective(record);
        Assert.isTrue(ret == 1, "记录更新失败");
    }
}
