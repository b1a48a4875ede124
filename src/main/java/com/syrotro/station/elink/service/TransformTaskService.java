/*
 * Creates, queries and moves through their states the transform task records that push data from a
 * named source database into a project event for one hospital. createFromMappingConfig checks that
 * no alive task of the same kind exists, refreshes the project index, resolves the database
 * connection, fills the task's value bounds according to its task name and inserts the row.
 * Executors claim a created task through getOneByNameAndStatusThenLock, which guards the claim
 * with a version check. They then report progress through start, recordTotal, recordRate and
 * recordOffset and finish with success or fail. Users change the shared taskStatus column through
 * cancel, pause and restart, and executors read that column back through isCanceled.
 */
package com.syrotro.station.elink.service;

import com.syrotro.station.elink.mapper.TransformTaskMapper;
import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.model.MappingFilter;
import com.syrotro.station.elink.model.TaskStatus;
import com.syrotro.station.elink.model.TransformTask;
import com.syrotro.station.elink.task.DataPushHelper;
import com.syrotro.station.elink.task.SqlHelperHolder;
import com.syrotro.station.elink.task.TaskService;
import com.syrotro.station.elink.vo.TransformTaskFilter;
import com.syrotro.station.elink.vo.TransformTaskParam;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.easyloader.mysql.dds.DbConnInfo;
import org.easyloader.mysql.dds.DbConnInfoFactory;
import org.easyloader.mysql.dds.DbIdentifier;
import org.easyloader.mysql.load.DataLoader;
import org.easyloader.mysql.load.LoadConfig;
import org.easyloader.mysql.load.LoadConfigFactory;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.utils.HostUtil;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Service
@RequiredArgsConstructor
public class TransformTaskService extends IntIdService<TransformTask> implements TaskService {

    /**
     * Supplies the task's filter, whose basicSql feeds the SQL holder, and stores the per-task
     * filter copy made for test pushes.
     */
    private final MappingFilterService mappingFilterService;
    private final MappingConfigService mappingConfigService;
    private final ProjectManageService projectManageService;
    /**
     * Resolves a host, port and database name into the DbConnInfo whose host and port are stored
     * on the task.
     */
    private final DbConnInfoFactory dbConnInfoFactory;
    /**
     * Picks a LoadConfig by disease type, which supplies the create/modify column names and the
     * page size.
     */
    private final LoadConfigFactory loadConfigFactory;
    private final DataLoader dataLoader;


    /**
     * @param mappingConfig 推送配置信息
     * @param userId        用户id
     * @return 任务id
     */
    @Transactional(rollbackFor = Exception.class)
    public Integer createFromMappingConfig(@NonNull TransformTaskParam param,
                                           MappingConfig mappingConfig, String userId) {
        String taskName = param.getTaskName();
        String emrDbName = param.emrDbName();
        Assert.isTrue(StringUtils.isNotBlank(emrDbName), "数据库名称为空");
        Assert.notNull(mappingConfig, "推送配置不存在");

        /*step 1: 项目、事件、医院、库名及任务名称相同时，不允许创建任务*/
        Integer projectId = mappingConfig.getProjectId();
        Integer eventId = mappingConfig.getEventId();
        Integer hospitalId = mappingConfig.getHospitalId();
        // A null taskName makes this list empty, because the five-argument aliveTasks keeps only
        // tasks whose name equals a non-null taskName.
        List<TransformTask> exists = aliveTasks(projectId, eventId, hospitalId, emrDbName, taskName);
        Assert.isTrue(CollectionUtils.isEmpty(exists),
                String.format("医院(%s)从库(%s)推送到项目(%d)事件(%d)的同类型任务已创建或正在执行", hospitalId,
                        emrDbName, projectId, eventId));

        /*step 2: 刷新项目索引*/
        try {
            // The original exception is discarded and replaced by a fixed message; the transaction
            // rolls back because rollbackFor covers Exception.
            projectManageService.refreshByProjectVersion(projectId);
        } catch (Exception e) {
            throw new IllegalArgumentException("索引创建或更新异常，请联系开发人员处理！");
        }

        /*step 3: 获取当前指定从库的连接*/
        DbConnInfo connInfo = dbConnInfoFactory.getDbConnInfo(param.getDbHost(), param.getDbPort(), emrDbName);
        Assert.notNull(connInfo, "数据库实例未初始化");
        // Stored as "host:port", for example "db1:3306".
        String emrDbHost = connInfo.getHost() + ":" + connInfo.getPort();

        /*step 4: 创建任务*/
        DataPushHelper.clearDataTransform(projectId, eventId, hospitalId);
        TransformTask entity = new TransformTask();
        entity.setProjectId(projectId);
        entity.setEventId(eventId);
        entity.setHospitalId(hospitalId);
        entity.setTaskName(taskName);
        entity.setEmrDbName(emrDbName);
        entity.setEmrDbHost(emrDbHost);
        entity.setCreateUser(userId);
        entity.setFilterId(mappingConfig.getFilterId());
        entity.setDiseaseType(mappingConfig.getDiseaseType());
        // The creation time in milliseconds serves as this task's batch marker.
        entity.setDataBatch(System.currentTimeMillis());
        entity.setDataFetch("add");

        //根据病种类型获取数据加载配置
        LoadConfig loadConfig = loadConfigFactory.instantByType(mappingConfig.getDiseaseType());

        // If filterId is not positive or no filter is found, findFilter returns an empty
        // MappingFilter, so basicSql comes from a blank filter.
        String basicSql = findFilter(mappingConfig.getFilterId()).basicSql();
        SqlHelperHolder holder = SqlHelperHolder.of(loadConfig, entity, basicSql, loadConfig.getPageSize());
        if ("emr_data_monitor".equals(taskName)) {
            // The connection info is set before the two maxBySql calls, so both maxima are read
            // after the chosen source database is set.
            DbIdentifier.setIdentifierInfo(connInfo);
            // Left bounds are the current maxima read through maxSql; right bounds come from the
            // holder's own max values.
            Long createLeft = dataLoader.maxBySql(holder.create().maxSql());
            Assert.notNull(createLeft, "字段" + loadConfig.getCreateColumn() + "最大值获取失败");
            entity.setCreateLeft(createLeft);
            // A monitor task therefore covers both the create column range and the modify column
            // range.
            entity.setCreateRight(holder.maxSortValue());

            Long updateLeft = dataLoader.maxBySql(holder.update().maxSql());
            Assert.notNull(updateLeft, "字段" + loadConfig.getModifyColumn() + "最大值获取失败");
            entity.setUpdateLeft(updateLeft);
            entity.setUpdateRight(holder.maxModifyValue());
        } else if ("condition_push".equals(taskName)) {
            // A condition push scans only the create column, from DEFAULT_START_VALUE up to the
            // holder's max sort value; no update bounds are set.
            entity.setCreateLeft(TransformTask.DEFAULT_START_VALUE);
            entity.setCreateRight(holder.maxSortValue());
        } else if ("test_pushing".equals(taskName)) {
            // The filter is loaded a second time so that the one used for basicSql is not the
            // object changed here.
            MappingFilter mf = findFilter(mappingConfig.getFilterId());
            //全局限制只在测试推送中使用
            mf.setTotalLimit(param.getTotalLimit());
            // The changed filter, carrying the totalLimit, is created as a new record, and the
            // task points to the new filterId instead of the configured one.
            Integer filterId = mappingFilterService.create(mf, userId);
            entity.setFilterId(filterId);
            // The test push reads its first page from the create left bound.
            entity.setCreateLeft(TransformTask.DEFAULT_START_VALUE);
        }

        // For any other task name, no bounds are set, and only the common fields from step 4 are
        // stored.
        int ret = insertOne(entity);
        Assert.isTrue(ret == 1, "数据插入失败");
        return entity.getId();
    }


    /**
     * 查找进行中的任务（已创建、执行中、已暂停）
     */
    public List<TransformTask> aliveTasks(@NonNull Integer projectId, @Nullable Integer eventId,
                                          @Nullable Integer hospitalId, @Nullable String emrDbName) {
        Condition condition = new Condition(TransformTask.class);
        // projectId is always part of the query; each of the other three arguments narrows it only
        // when it is non-null.
        Example.Criteria criteria = condition.createCriteria().andEqualTo("projectId", projectId);
        if (Objects.nonNull(eventId)) {
            criteria.andEqualTo("eventId", eventId);
        }
        if (Objects.nonNull(hospitalId)) {
            criteria.andEqualTo("hospitalId", hospitalId);
        }
        if (Objects.nonNull(emrDbName)) {
            criteria.andEqualTo("emrDbName", emrDbName);
        }
        // The status group is joined with AND, so a task must match the filters and also be in one
        // of the three alive states.
        condition.and(condition.createCriteria()
                .andEqualTo("taskStatus", TaskStatus.created.toString())
                .orEqualTo("taskStatus", TaskStatus.process.toString())
                .orEqualTo("taskStatus", TaskStatus.paused.toString()));

        return mapper.selectByExample(condition);
    }


    public List<TransformTask> aliveTasks(Integer projectId, Integer hospitalId) {
        // Queries across all events and source databases for the project and hospital.
        return aliveTasks(projectId, null, hospitalId, null);
    }

    /**
     * 根据过滤条件获取同一项目下所有进行中的任务列表，并按任务名称过滤
     *
     * @param projectId  项目编号
     * @param hospitalId 医院编号
     * @param emrDbName  EMR数据库
     * @return 处于进行中的任务列表
     */
    public List<TransformTask> aliveTasks(Integer projectId, Integer eventId, Integer hospitalId,
                                          String emrDbName, String taskName) {
        List<TransformTask> tasks = aliveTasks(projectId, eventId, hospitalId, emrDbName);
        // With a null taskName, no task passes the filter and the result is empty.
        return tasks.stream().filter(t -> Objects.nonNull(taskName) && taskName.equals(t.getTaskName()))
                .collect(Collectors.toList());
    }


    /**
     * Builds an entity carrying only the id and the new cursor value and passes it to update.
     */
    public void recordOffset(Integer id, Long offset) {
        TransformTask data = new TransformTask();
        data.setId(id);
        data.setCursorValue(offset);
        this.update(data);
    }

    public TransformTaskFilter findByTaskId(Integer taskId) {
        TransformTask dtt = get(taskId);
        if (Objects.isNull(dtt)) {
            return null;
        }

        // The task is wrapped first and its filter attached after; a missing filter is attached as
        // an empty MappingFilter rather than null.
        TransformTaskFilter taskFilter = new TransformTaskFilter(dtt);

        MappingFilter mf = findFilter(dtt.getFilterId());
        taskFilter.setMappingFilter(mf);

        return taskFilter;
    }

    public MappingFilter findFilter(Integer filterId) {
        // Ids of zero or less skip the lookup and return an empty filter.
        if (filterId > 0) {
            MappingFilter filter = mappingFilterService.get(filterId);
            if (Objects.nonNull(filter)) {
                return filter;
            }
        }
        return new MappingFilter();
    }


    public void cancelAllAliveTasks(Integer configId, String userId) {
        MappingConfig config = mappingConfigService.get(configId);
        Assert.notNull(config, "配置记录不存在");
        // A null emrDbName matches tasks of every source database for the config's project, event
        // and hospital.
        List<TransformTask> tasks = aliveTasks(config.getProjectId(), config.getEventId(), config.getHospitalId(), null);
        if (tasks.isEmpty()) {
            return;
        }
        // Each task is cancelled with its own update call.
        for (TransformTask taskVo : tasks) {
            cancel(taskVo.getId(), userId);
        }
    }


    private Condition buildCondition(TransformTask query) {
        Condition condition = new Condition(TransformTask.class);
        Example.Criteria criteria = condition.createCriteria();
        if (query.getProjectId() != null) {
            criteria.andEqualTo("projectId", query.getProjectId());
        }
        if (query.getEventId() != null) {
            criteria.andEqualTo("eventId", query.getEventId());
        }
        if (query.getHospitalId() != null) {
            criteria.andEqualTo("hospitalId", query.getHospitalId());
        }
        if (StringUtils.isNotBlank(query.getTaskStatus())) {
            criteria.andEqualTo("taskStatus", query.getTaskStatus());
        }
        if (StringUtils.isNotBlank(query.getEmrDbName())) {
            // Database name is matched as a substring, e.g. "emr" matches "emr_main".
            criteria.andLike("emrDbName", "%" + query.getEmrDbName() + "%");
        }
        if (query.getStartDate() != null) {
            // The window is open at the start and closed at the end: startDate < modifyTime <=
            // stopDate.
            criteria.andGreaterThan("modifyTime", query.getStartDate());
        }
        if (query.getStopDate() != null) {
            criteria.andLessThanOrEqualTo("modifyTime", query.getStopDate());
        }
        return condition;
    }

    public PageResult<TransformTask> pageList(PageQuery<TransformTask> pageQuery) {
        TransformTask query = pageQuery.getQuery();
        Assert.notNull(query, "查询参数为空");
        Condition condition = buildCondition(query);
        // Newest modified tasks come first.
        condition.setOrderByClause("modify_time desc");
        return this.selectPageWithSelector(pageQuery, () -> this.mapper.selectByExample(condition));
    }

    @Override
    public void recordTotal(@NonNull Integer taskId, int totalCount) {
        TransformTask data = new TransformTask();
        data.setId(taskId);
        data.setTotalCount(totalCount);
        this.update(data);
    }

    @Override
    public void start(@NonNull Integer taskId, Date startDate) {
        TransformTask data = new TransformTask();
        data.setId(taskId);
        // Moves the task to process and records when execution began.
        data.setTaskStatus(TaskStatus.process.name());
        data.setStartDate(startDate);
        this.update(data);
    }

    @Override
    public boolean isCanceled(@NonNull Integer taskId) {
        TransformTask data = get(taskId);
        // The pause and cancel methods write the statuses checked here, so a running executor that
        // polls this method stops on either one.
        String ts = data.getTaskStatus();
        //已暂停也视为已取消
        return Objects.equals(TaskStatus.canceled.name(), ts)
                || Objects.equals(TaskStatus.paused.name(), ts);
    }

    @Override
    public void recordRate(@NonNull Integer taskId, int doneCount, int totalCount) {
        TransformTask data = new TransformTask();
        data.setId(taskId);
        data.setDoneCount(doneCount);
        data.setTotalCount(totalCount);
        // Integer division truncates: 7 of 9 gives 700 / 9 = 77. totalCount must be positive.
        data.setProgress(doneCount * 100 / totalCount);
        this.update(data);
    }

    @Override
    public void success(@NonNull Integer taskId, long timeCost, String remark) {
        TransformTask data = new TransformTask();
        data.setId(taskId);
        data.setTaskStatus(TaskStatus.succeed.name());
        // The stop time is taken here, not passed in, while timeCost comes from the caller.
        data.setStopDate(new Date());
        data.setTimeCost(timeCost);
        data.setRemark(remark);
        this.update(data);
    }

    @Override
    public void fail(@NonNull Integer taskId, long timeCost, String failCause) {
        TransformTask data = new TransformTask();
        data.setId(taskId);
        data.setTaskStatus(TaskStatus.failed.name());
        data.setStopDate(new Date());
        data.setTimeCost(timeCost);
        data.setFailCause(failCause);
        this.update(data);
    }

    @Override
    public void resetToCreated(@NonNull Integer taskId) {
        TransformTask data = new TransformTask();
        data.setId(taskId);
        // A task set back to created can be claimed again through getOneByNameThenLock, which
        // looks only for created tasks.
        data.setTaskStatus(TaskStatus.created.name());
        this.update(data);
    }

    @Override
    public TransformTask getOneByNameThenLock(@NonNull String taskName) {
        return getOneByNameAndStatusThenLock(taskName, TaskStatus.created);
    }

    @Override
    public TransformTask getOneByNameAndStatusThenLock(@NonNull String taskName,
                                                       @NonNull TaskStatus taskStatus) {
        // Returns one task with this name and status, or null when none matches.
        TransformTask task = ((TransformTaskMapper) this.mapper).selectOneByTaskName(taskName,
                taskStatus.name());
        if (task == null) {
            return null;
        }
        /*开启乐观锁*/
        Condition query = new Condition(TransformTask.class);
        // The update matches the version that was read. If another executor has claimed the task
        // already, the version has moved, no row matches, and this call returns null. For example,
        // reading version 3 writes version 4 only where the row still has version 3.
        query.createCriteria().andEqualTo("id", task.getId()).andEqualTo("version",
                task.getVersion());

        task.setTaskStatus(TaskStatus.process.name());
        task.setVersion(task.getVersion() + 1);

        TransformTask entity = new TransformTask();
        entity.setTaskStatus(task.getTaskStatus());
        entity.setVersion(task.getVersion());
        // Records which host claimed the task.
        entity.setExecutorIp(HostUtil.HOST_IP);

        int ret = this.mapper.updateByExampleSelective(entity, query);
        if (ret < 1) {
            return null;
        }
        // The returned object already holds the process status and the incremented version.
        return task;
    }

    public void cancel(@NonNull Integer taskId, String userId) {
        TransformTask data = new TransformTask();
        data.setId(taskId);
        data.setTaskStatus(TaskStatus.canceled.name());
        data.setModifyUser(userId);
        // Records the user as modifier; the status change is checked by executors through
        // isCanceled.
        this.update(data);
    }

    public void pause(@NonNull Integer taskId, String userId) {
        TransformTask data = new TransformTask();
        data.setId(taskId);
        data.setTaskStatus(TaskStatus.paused.name());
        data.setModifyUser(userId);
        this.update(data);
    }

    /**
     * 重新启动已暂停的任务
     */
    public void restart(@NonNull Integer taskId, String userId) {
        TransformTask task = get(taskId);
        String ts = task.getTaskStatus();
        // Only paused tasks can restart. They return to created so that an executor can claim them
        // again.
        Assert.isTrue(Objects.equals(TaskStatus.paused.name(), ts), "当前任务不支持重启操作");

        TransformTask data = new TransformTask();
        data.setId(taskId);
        data.setTaskStatus(TaskStatus.created.name());
        data.setModifyUser(userId);
        this.update(data);
    }


}
