/*
 * Handles project metadata over REST: feature options, index definitions, project info, released
 * versions, structure copying, and export and import of a project structure as xlsx. Publishing a
 * release does not write anything here; it raises a ReleaseProjectEvent carrying the project and
 * user ids. Import runs in three steps: the upload is checked, parseFile turns the workbook into
 * one ProjectDomainField per domain, and the service applies that list. Deleting a version is
 * refused while it is the project's main version or a template points to it. FIELD_DT and
 * domainTypeByString turn the workbook's display labels into stored codes.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.event.ReleaseProjectEvent;
import com.syrotro.station.metadata.model.DomainType;
import com.syrotro.station.metadata.model.ProjectDomain;
import com.syrotro.station.metadata.model.ProjectField;
import com.syrotro.station.metadata.model.ProjectInfo;
import com.syrotro.station.metadata.model.ProjectTemplate;
import com.syrotro.station.metadata.model.ProjectVersion;
import com.syrotro.station.metadata.release.ProjectDomainField;
import com.syrotro.station.metadata.release.ProjectRelease;
import com.syrotro.station.metadata.service.ProjectInfoService;
import com.syrotro.station.metadata.service.ProjectTemplateService;
import com.syrotro.station.metadata.service.ProjectVersionService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.internal.DomainDataType;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.ProjectFeature;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.station.core.auth.CurrentUser;
import org.station.core.exception.CodedException;
import org.station.core.log.Operation;
import org.station.core.log.UserOperation;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.LabelValue;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.ExportUtils;
import org.station.core.util.Assert;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.util.Sqls;

@Slf4j
@RestController
@RequestMapping("/api/meta/project")
@RequiredArgsConstructor
public class ProjectInfoController {

    private final ProjectInfoService projectInfoService;

    private final ProjectVersionService projectVersionService;

    private final ProjectTemplateService projectTemplateService;

    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Keys are the exact cell texts expected in a field sheet's type column. The lookup is exact,
     * so a label with extra spaces or an unlisted label makes the import fail.
     */
    private static final Map<String, String> FIELD_DT = Map.of(
            "文本(分词)", "TEXT",
            "文本短语(不分词)", "KEYWORD",
            "布尔值(是/否)", "TEXT_BOOLEAN",
            "时间类型(含时分秒)", "DATE_TIME",
            "日期类型(不含时分秒)", "DATE",
            "数值类型(含小数点)", "NUMBER",
            "整数值类型(不含小数点)", "NUMBER_INT",
            "文本(分词)数组", "TEXT_ARRAY",
            "文本短语(不分词)数组", "KEYWORD_ARRAY"
    );

    @GetMapping("/features")
    public R<?> findAllProjectFeatures() {
        // Each ProjectFeature constant becomes a LabelValue holding its label and its enum name,
        // in declaration order.
        List<LabelValue> items = Arrays.stream(ProjectFeature.values())
                .map(o -> new LabelValue(o.label, o.name()))
                .toList();
        return R.DATA(items);
    }

    @GetMapping("/definition")
    public R<?> viewProjectDefinition(@RequestParam Integer projectId,
                                      @RequestParam(required = false) Integer eventId) {
        // With an eventId the definition for that event is fetched; without one, the project-level
        // definition is returned.
        IndexDefinition definition = Objects.nonNull(eventId) ?
                IndexDefinitionSupplier.get(projectId, eventId) :
                IndexDefinitionSupplier.get(projectId);
        return R.DATA(definition);
    }

    @GetMapping("/info")
    public R<ProjectInfo> getProjectInfo(Integer id) {
        return R.DATA(projectInfoService.get(id));
    }

    @GetMapping("/all")
    public R<List<ProjectInfo>> getAllProjectInfos() {
        return R.DATA(projectInfoService.selectList(new ProjectInfo()));
    }

    @PostMapping("/release")
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<?> releaseProjectVersion(@RequestBody ProjectRelease release,
                                      @Operation(operate = "发布了", target = "项目版本") UserOperation operation) {
        String userId = CurrentUser.getUserIdNonNull();
        Integer projectId = release.getProjectId();
        // Only projectId and userId travel in the event. Any version data is written by whatever
        // handles ReleaseProjectEvent, not by this method.
        applicationEventPublisher.publishEvent(new ReleaseProjectEvent(this, projectId, userId));
        operation.projectId(projectId).targetId(projectId + "");
        return R.OK("项目版本发布成功");
    }

    @GetMapping("/release/latest")
    public R<ProjectRelease> getProjectRelease(Integer projectId,
                                               @RequestParam(required = false, defaultValue = "0") Long version) {
        // version defaults to 0, so an absent, zero or negative value falls through to the current
        // release. For example, version=3 asks for release 3 of the project.
        if (Objects.nonNull(version) && version > 0) {
            return R.DATA(projectInfoService.releaseByVersion(projectId, version));
        }
        return R.DATA(projectInfoService.currentRelease(projectId));
    }

    @DeleteMapping("/release")
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<Integer> deleteProjectTemplate(Integer id) {
        String userId = CurrentUser.getUserIdNonNull();
        ProjectVersion pv = projectVersionService.get(id);
        // An id with no matching version is treated as already deleted and still answers with
        // success.
        if (Objects.nonNull(pv)) {
            ProjectInfo pi = projectInfoService.get(pv.getProjectId());
            // 当前版本为主版本
            if (Objects.equals(pi.getProjectVersion(), pv.getVersion())) {
                return R.FAILED("当前项目版本为主版本，不可删除");
            }
            // 存在项目模版关联到项目版本
            ProjectTemplate pt = projectTemplateService.findByVersionAndProject(pv.getProjectId(), pv.getVersion());
            if (Objects.nonNull(pt)) {
                return R.FAILED("当前项目版本关联到项目模版【" + pt.getTagName() + "】，不可删除");
            }
            int ret = projectVersionService.remove(id, userId, ProjectVersion.class);
            // Exactly one row must have been removed, or the request fails with the given message.
            Assert.isTrue(ret == 1, "数据删除失败");
        }
        return R.OK("删除项目版本成功");
    }

    @PostMapping("/release/page")
    public R<PageResult<ProjectVersion>> getProjectTemplatePage(@RequestBody PageQuery<ProjectVersion> pageQuery) {
        // The query object is required; a body without one throws NullPointerException. Results
        // are limited to normal-status versions of the given project, optionally to one event, and
        // sorted newest first.
        ProjectVersion query = Objects.requireNonNull(pageQuery.getQuery());
        Sqls where = Sqls.custom()
                .andEqualTo("status", IBaseDto.NORMAL)
                .andEqualTo("projectId", query.getProjectId());
        if (Objects.nonNull(query.getEventId())) {
            where.andEqualTo("eventId", query.getEventId());
        }
        Example condition = Condition.builder(ProjectVersion.class)
                .where(where)
                .orderByDesc("createTime")
                .build();
        return R.DATA(projectVersionService.selectPage(condition, pageQuery));
    }

    @PostMapping("/copy")
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<?> copySourceProjectFields(Integer sourceId, Integer targetId,
                                        @Operation(operate = "复制了", target = "项目结构") UserOperation operation) {
        // The copy is made from the source project's current release. If the source has no
        // release, this throws with the given message before anything is copied.
        ProjectRelease pr = Objects.requireNonNull(projectInfoService.currentRelease(sourceId), "源项目版本未发布");
        projectInfoService.copyProjectFields(pr, targetId, CurrentUser.getUserIdNonNull());
        operation.projectId(targetId).targetId(sourceId + "");
        return R.OK("项目结构复制成功");
    }

    @GetMapping("/export")
    public ModelAndView exportProjectRelease(Integer projectId,
                                             @RequestParam(required = false, defaultValue = "0") Long version) {
        ProjectRelease pr;
        // Picks the release the same way as getProjectRelease: a positive version selects that
        // release, otherwise the current one is used.
        if (Objects.nonNull(version) && version > 0) {
            pr = projectInfoService.releaseByVersion(projectId, version);
        } else {
            pr = projectInfoService.currentRelease(projectId);
        }
        return new ModelAndView(new ProjectRelaseXlsxView(Objects.requireNonNull(pr, "项目版本获取失败")));
    }

    @PostMapping("/imp")
    @ActionAccessControl(value = "metadata_project", name = "项目设计", module = "metadata_project")
    public R<?> importProjectStruct(@RequestParam Integer projectId,
                                    @RequestParam("file") MultipartFile file) throws IOException {
        // The checks run in order: a non-empty file, a non-blank original name, then an xlsx
        // extension taken from the name. The file's content is only checked when XSSFWorkbook
        // parses it.
        Assert.isTrue(file != null && !file.isEmpty(), "文件为空");
        String fileName = file.getOriginalFilename();
        Assert.isTrue(StringUtils.isNotBlank(fileName), "文件名为空");
        String postfix = ExportUtils.getPostfix(fileName);
        Assert.isTrue("xlsx".equals(postfix), "只支持xlsx的文件格式");

        List<ProjectDomainField> domainFields;
        // Try-with-resources closes the workbook and the stream once parsing ends, so the service
        // call below works only on the parsed list.
        try (InputStream in = file.getInputStream(); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            domainFields = parseFile(projectId, wb);
        }
        return R.DATA(projectInfoService.updateProjectWithDomainFields(projectId, domainFields));
    }

    /**
     * Row 0 of each sheet is treated as a header and skipped. In both loops, reading stops at the
     * first missing row or at the first row lacking a required cell, so rows after a gap are
     * ignored. Positions are the sheet row numbers, so the first data row gets position 1.
     */
    public List<ProjectDomainField> parseFile(Integer projectId, XSSFWorkbook wb) {
        XSSFSheet mainSheet = Assert.nonNullThenGet(wb.getSheet("domains"), "分组域sheet不存在");
        List<ProjectDomain> domains = new ArrayList<>(50);
        for (int i = 1; i <= mainSheet.getLastRowNum(); i++) {
            XSSFRow row = mainSheet.getRow(i);
            if (row == null) {
                break;
            }
            String name = ExportUtils.getValue(row.getCell(0));
            String label = ExportUtils.getValue(row.getCell(1));
            String domainType = ExportUtils.getValue(row.getCell(2));
            String features = ExportUtils.getValue(row.getCell(3));
            String dataType = ExportUtils.getValue(row.getCell(4));
            // This is true only when all four cells are non-blank; the features cell may be empty.
            // A row with a blank label, for example, ends the domain list there.
            if (!StringUtils.isNoneBlank(name, label, domainType, dataType)) {
                break;
            }
            ProjectDomain domain = new ProjectDomain();
            domain.setProjectId(projectId);
            domain.setName(name.trim());
            domain.setLabel(label.trim());
            domain.setDomainType(domainTypeByString(domainType));
            // The exact text 是 marks a list domain; any other non-blank value gives a map domain.
            domain.setDataType("是".equals(dataType) ? DomainDataType.LIST.type : DomainDataType.MAP.type);
            domain.setPosition(i);
            domain.setFeatures(features);
            domains.add(domain);
        }
        List<ProjectDomainField> domainFields = new ArrayList<>(domains.size());
        for (ProjectDomain domain : domains) {
            // The field sheet is found by the domain's trimmed name. If no such sheet exists, the
            // domain is still returned, with an empty field list.
            XSSFSheet dSheet = wb.getSheet(domain.getName());
            List<ProjectField> fields = new ArrayList<>(100);
            if (dSheet != null) {
                for (int i = 1; i <= dSheet.getLastRowNum(); i++) {
                    XSSFRow row = dSheet.getRow(i);
                    if (row == null) { // 遇到空行就不继续了
                        break;
                    }
                    String name = ExportUtils.getValue(row.getCell(0));
                    String label = ExportUtils.getValue(row.getCell(1));
                    String dataType = ExportUtils.getValue(row.getCell(2));
                    String features = ExportUtils.getValue(row.getCell(3));
                    String remark = ExportUtils.getValue(row.getCell(4));
                    if (!StringUtils.isNoneBlank(name, label, dataType)) {
                        break;
                    }
                    ProjectField field = new ProjectField();
                    field.setProjectId(projectId);
                    field.setDomainName(domain.getName());
                    field.setName(name.trim());
                    field.setLabel(label.trim());
                    // The type is looked up before the __UNIT check, so even a skipped __UNIT row
                    // with an unknown type stops the whole import.
                    field.setDataType(dataTypeByString(dataType));
                    field.setRemark(remark);
                    // Positions come from row numbers, so skipped rows leave gaps. For rows a,
                    // a__UNIT and b, the fields kept are a at 1 and b at 3.
                    field.setPosition(i);
                    field.setFeatures(features.trim());
                    // Rows whose name ends in __UNIT are parsed and checked but never added to the
                    // field list.
                    if (!name.endsWith("__UNIT")) {
                        fields.add(field);
                    }
                }
            }
            ProjectDomainField item = new ProjectDomainField(domain, fields);
            domainFields.add(item);
        }
        return domainFields;
    }

    private String dataTypeByString(String dataType) {
        // Returns the mapped code, or fails with the given message when the label is not a
        // FIELD_DT key.
        return Assert.nonNullThenGet(FIELD_DT.get(dataType), "不支持的字段类型");
    }

    private Short domainTypeByString(String domainType) {
        // A null label is mapped to an empty string so the switch cannot throw
        // NullPointerException; like any label other than the four listed, it ends in
        // CodedException 500301.
        return switch (domainType == null ? "" : domainType) {
            case "主体基本" -> DomainType.PATIENT.getCode();
            case "主体扩展" -> DomainType.PATIENT_EXT.getCode();
            case "事件基本" -> DomainType.MH.getCode();
            case "事件扩展" -> DomainType.MH_EXT.getCode();
            default -> throw new CodedException("500301", "不支持的域类型");
        };
    }
}
