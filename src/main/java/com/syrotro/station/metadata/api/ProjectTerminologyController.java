/*
 * Serves the REST endpoints under /api/meta/terminology for terminology fields, field rules, rule
 * templates and revision tasks, handing each request to one of four services. Most handlers that
 * change data first read the current user's ID and pass it to the service. Field rules can be
 * downloaded as an xlsx workbook built by TerminologyXlsxReaderWriter and TerminologyXlsxView, or
 * uploaded in the same format. They can also be copied from one project and hospital to another.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.model.TerminologyField;
import com.syrotro.station.metadata.model.TerminologyRule;
import com.syrotro.station.metadata.model.TerminologyTask;
import com.syrotro.station.metadata.model.TerminologyTemplate;
import com.syrotro.station.metadata.service.TerminologyFieldService;
import com.syrotro.station.metadata.service.TerminologyRuleService;
import com.syrotro.station.metadata.service.TerminologyTaskService;
import com.syrotro.station.metadata.service.TerminologyTemplateService;
import com.syrotro.station.metadata.vo.HospitalEventQuery;
import com.syrotro.station.metadata.vo.HospitalEventVo;
import com.syrotro.station.metadata.vo.TerminologyFieldCopyQuery;
import com.syrotro.station.metadata.vo.TerminologyFieldRuleVo;
import com.syrotro.station.metadata.vo.TerminologyTaskParam;
import com.syrotro.station.metadata.vo.TerminologyTaskVo;
import com.syrotro.station.metadata.vo.TerminologyTemplateRuleVo;
import com.syrotro.station.metadata.vo.TerminologyXlsxReaderWriter;
import com.syrotro.station.metadata.vo.TerminologyXlsxView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.station.core.auth.CurrentUser;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.ExportUtils;

/**
 * Lombok generates the constructor that receives the four final services, so Spring injects them
 * through it.
 */
@AllArgsConstructor
@Slf4j
@RestController
@RequestMapping("/api/meta/terminology")
public class ProjectTerminologyController {

    /**
     * Gives a 14-digit timestamp running from year to second, used only as the last part of export
     * file names.
     */
    private static final DateTimeFormatter FORMAT_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private final TerminologyFieldService terminologyFieldService;
    private final TerminologyRuleService terminologyRuleService;
    private final TerminologyTemplateService terminologyTemplateService;
    private final TerminologyTaskService terminologyTaskService;

    /********************************************************************************************
     *
     * 术语字段管理
     *
     *******************************************************************************************/

    @PostMapping("/fields")
    public R<?> getTerminologyFieldRules(@RequestBody TerminologyField param) {
        // Sends the posted field to the service as the query object; the export below builds the
        // same kind of object with only the project and hospital set.
        return R.DATA(terminologyFieldService.listAllInProject(param));
    }

    /**
     * The new ID is written only to the operation log target; the response carries just a success
     * message and no data.
     */
    @PostMapping("/field")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<TerminologyField> addTerminologyField(@RequestBody TerminologyField data,
                                                   @Operation(operate = "新增了", target = "术语字段") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        Integer id = terminologyFieldService.create(data, userId);
        operation.targetId(id + "");
        return R.OK("新增术语字段成功");
    }

    @PutMapping("/field")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<Integer> updateTerminologyField(@RequestBody TerminologyField data,
                                             @Operation(operate = "更新了", target = "术语字段") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        terminologyFieldService.modify(data, userId);
        // The logged target ID is taken from the request body as sent, not re-read after the
        // update.
        operation.targetId(data.getId() + "");
        return R.OK("更新术语字段成功");
    }

    @DeleteMapping("/field")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<Integer> deleteTerminologyField(Integer id,
                                             @Operation(operate = "删除了", target = "术语字段") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        // remove returns a row count, and Assert rejects anything other than exactly 1 with
        // IllegalArgumentException. A missing ID gives 0, fails here, and leaves the operation
        // target unset.
        int ret = terminologyFieldService.remove(id, userId, TerminologyField.class);
        Assert.isTrue(ret == 1, "数据删除失败");
        operation.targetId(id + "");
        return R.OK("删除术语字段成功");
    }

    /********************************************************************************************
     *
     * 术语字段规则 导入、导出
     *
     *******************************************************************************************/

    @GetMapping("/fields/export")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public ModelAndView exportFieldRules(@RequestParam Integer projectId, @RequestParam(required = false) Integer hospitalId) {
        // The query carries only the project and hospital; a missing hospital stays null and is
        // passed to the service as is.
        TerminologyField param = new TerminologyField();
        param.setProjectId(projectId);
        param.setHospitalId(hospitalId);
        List<TerminologyFieldRuleVo> fieldRuleVos = terminologyFieldService.listAllInProject(param);
        // 构建视图
        TerminologyXlsxReaderWriter writer = new TerminologyXlsxReaderWriter();
        writer.setFieldRuleVos(fieldRuleVos);
        // For example, project 12 and hospital 3 give 术语规则_P12_H3_ plus the timestamp plus .xlsx;
        // a null or non-positive hospital leaves out the H part.
        String filename = filename(projectId, hospitalId) + ".xlsx";
        TerminologyXlsxView viewExcel = new TerminologyXlsxView(filename, writer);
        return new ModelAndView(viewExcel);
    }

    /**
     * Joins the name parts with underscores; the hospital part is added only for a positive ID,
     * and the current time always comes last.
     */
    private String filename(Integer projectId, Integer hospitalId) {
        StringJoiner sj = new StringJoiner("_");
        sj.add("术语规则").add("P" + projectId);
        if (hospitalId != null && hospitalId > 0) {
            sj.add("H" + hospitalId);
        }
        sj.add(FORMAT_TIME.format(LocalDateTime.now()));
        return sj.toString();
    }

    @PostMapping("/fields/upload")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<String> ruleExtInfosUpload(@RequestParam Integer projectId,
                                        @RequestParam(required = false) Integer hospitalId,
                                        @RequestParam("file") MultipartFile file) throws Exception {
        // Both the postfix returned by ExportUtils.getPostfix and the declared content type must
        // match xlsx. A file named .xlsx but sent with a different content type is rejected.
        Assert.isTrue(file != null && !file.isEmpty(), "术语规则文件为空");
        String contentType = file.getContentType();
        String fileName = file.getOriginalFilename();
        Assert.isTrue(StringUtils.isNotBlank(fileName), "文件名为空");
        String postfix = ExportUtils.getPostfix(fileName);
        Assert.isTrue("xlsx".equals(postfix) && "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(contentType), "只支持xlsx的文件");
        // The user is looked up only after the file has passed validation.
        String userId = CurrentUser.getUserIdNonNull();

        // Parses the sheet into rule objects before any of them are changed or stored.
        List<TerminologyFieldRuleVo> fieldRuleVos = TerminologyXlsxReaderWriter.read(file.getInputStream());
        // For example, a hospital of null, 0 or -2 becomes -1, while 5 stays 5.
        Integer hid = (Objects.nonNull(hospitalId) && hospitalId > 0) ? hospitalId : -1;
        // These values are set on every parsed row, so any project, event or hospital values in
        // the sheet are replaced.
        fieldRuleVos.forEach(vo -> {
            vo.setProjectId(projectId);
            vo.setEventId(-1);
            // 未指定医院时，医院ID为-1
            vo.setHospitalId(hid);
        });
        int[] counts = terminologyFieldService.createList(fieldRuleVos, userId);
        // counts[0] is the count of created rules and counts[1] the count of updated rules.
        return R.OK(String.format("解析到术语规则 新增：%s， 更新: %s", counts[0], counts[1]));
    }

    /**
     * Copies field rows from a source project and hospital to a target project and hospital. Only
     * source rows that are not already in the target, as judged by TerminologyField equality, are
     * copied.
     */
    @PostMapping("/field/copy")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<String> copyProjectRules(@RequestBody TerminologyFieldCopyQuery query) {
        // The source and target project IDs are required. The hospital IDs may be null and are
        // passed to findFieldsByIds as they are.
        Assert.notNull(query.getSpId(), "源项目ID为空");
        Assert.notNull(query.getTpId(), "目标项目ID为空");
        Integer spId = query.getSpId();
        Integer tpId = query.getTpId();
        Integer targetHospitalId = query.getThId();
        List<TerminologyField> sFields = terminologyFieldService.findFieldsByIds(spId, query.getShId());
        List<TerminologyField> tFields = terminologyFieldService.findFieldsByIds(tpId, targetHospitalId);
        // The HashSet also merges duplicate source rows and drops their order before the rows
        // already in the target are removed.
        Set<TerminologyField> sSet = new HashSet<>(sFields);
        tFields.forEach(sSet::remove);
        List<TerminologyField> fields = new ArrayList<>(sSet);
        if (CollectionUtils.isNotEmpty(fields)) {
            fields.forEach(field -> {
                // The source primary key is cleared before insertList, and the project is switched
                // to the target.
                field.setId(null);
                field.setProjectId(tpId);
                // Only hospital-specific rows (hospital ID > 0) are moved to the target hospital;
                // with no target hospital they become project-wide (-1). Rows with ID -1 stay
                // project-wide.
                if (field.getHospitalId() > 0) {
                    field.setHospitalId(Objects.nonNull(targetHospitalId) ? targetHospitalId : -1);
                }
                field.setDn(null);
                field.setFn(null);
            });
            // The inserted count is only logged at debug level. When there is nothing to copy,
            // nothing is inserted and the same success message is still returned.
            int ret = terminologyFieldService.insertList(fields);
            log.debug("从源项目 {} 拷贝到目标项目 {} 规则共 {} 条。 ", spId, tpId, ret);
        }
        return R.OK("从目标项目拷贝术语规则成功");
    }

    /********************************************************************************************
     *
     * 术语规则管理
     *
     *******************************************************************************************/

    @PostMapping("/rule")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<Integer> createTerminologyRule(@RequestBody TerminologyRule data) {
        String userId = CurrentUser.getUserIdNonNull();
        // Returns the Integer that the rule service's create gives back.
        return R.DATA(terminologyRuleService.create(data, userId));
    }

    @GetMapping("/rule/history")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<List<TerminologyRule>> findTerminologyRuleHistory(@RequestParam Integer ruleId) {
        // The result is whatever findLatestHistory returns for this rule ID.
        return R.DATA(terminologyRuleService.findLatestHistory(ruleId));
    }

    /********************************************************************************************
     *
     * 术语模板管理
     *
     *******************************************************************************************/

    @PostMapping("/template")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<Integer> createTerminologyTemplate(@RequestBody TerminologyTemplate data) {
        String userId = CurrentUser.getUserIdNonNull();
        // Returns the Integer that the template service's create gives back.
        return R.DATA(terminologyTemplateService.create(data, userId));
    }

    @PostMapping("/template/rule")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<?> modifyTerminologyTemplate(@RequestBody TerminologyTemplateRuleVo data) {
        String userId = CurrentUser.getUserIdNonNull();
        // A single upsert call handles both creating and updating the template together with its
        // rules.
        terminologyTemplateService.upsert(data, userId);
        return R.OK("更新术语规则模版成功");
    }

    @DeleteMapping("/template")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<?> removeTerminologyTemplate(@RequestParam Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        // Same rule as deleting a field: if the affected row count is not 1, Assert throws and no
        // success message is sent.
        int ret = terminologyTemplateService.remove(id, userId, TerminologyTemplate.class);
        Assert.isTrue(ret == 1, "数据删除失败");
        return R.OK("删除术语模版成功");
    }

    @PostMapping("/template/page")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<?> findTerminologyTemplateRules(@RequestBody PageQuery<TerminologyTemplateRuleVo> pageQuery) {
        // Paging and filtering come from the PageQuery body and are passed on unchanged.
        return R.DATA(terminologyTemplateService.pageList(pageQuery));
    }

    /********************************************************************************************
     *
     * 术语规则编码任务管理
     *
     *******************************************************************************************/

    @PostMapping("/task/hospitals")
    public R<PageResult<HospitalEventVo>> findHospitalEventsByPage(@RequestBody PageQuery<HospitalEventQuery> pageQuery) {
        // Returns a page of hospital events from the task service's
        // listUnassignmentHospitalEvents.
        return R.DATA(terminologyTaskService.listUnassignmentHospitalEvents(pageQuery));
    }

    @PostMapping("/task/page")
    public R<PageResult<TerminologyTaskVo>> findTerminologyTaskByPage(@RequestBody PageQuery<TerminologyTaskVo> pageQuery,
                                                                      @RequestParam Integer qt) {
        String userId = CurrentUser.getUserIdNonNull();
        // If the body has no query object, this fails with a NullPointerException carrying the
        // given message.
        TerminologyTaskVo query = Objects.requireNonNull(pageQuery.getQuery(), "查询体为空");
        // The query object lives inside pageQuery, so the qt value and user ID set on it here
        // reach listByPage.
        query.userId(qt, userId);
        return R.DATA(terminologyTaskService.listByPage(pageQuery));
    }

    @PostMapping("/task/add")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<?> addTerminologyTasks(@RequestBody TerminologyTaskParam param) {
        String userId = CurrentUser.getUserIdNonNull();
        // A single call to the service creates every task described by the parameter.
        terminologyTaskService.createList(param, userId);
        return R.OK("添加术语集二级修订任务成功");
    }

    @PostMapping("/task/cancel")
    @ActionAccessControl(value = "metadata_project_terminology", name = "项目术语", module = "metadata_terminology")
    public R<?> cancelFieldRuleTasks(@RequestBody TerminologyTask task) {
        String userId = CurrentUser.getUserIdNonNull();
        // The whole posted task and the current user are passed to the service to cancel it.
        terminologyTaskService.cancelTask(task, userId);
        return R.OK("操作成功");
    }

    @PostMapping("/task/resolve")
    public R<?> closeFieldRuleTasks(@RequestBody TerminologyTask task) {
        String userId = CurrentUser.getUserIdNonNull();
        // Works like cancel but calls resolveTask; unlike cancel, this endpoint has no
        // ActionAccessControl annotation.
        terminologyTaskService.resolveTask(task, userId);
        return R.OK("操作成功");
    }
}
