/*
 * Tests the release of a project's metadata over MockMvc, together with the versions, templates
 * and xlsx files built from it. Each test sets up projects with the inherited helpers, releases
 * them, and reads the result back two ways: over REST and through IndexDefinitionSupplier's
 * in-process definitions. A release is expected to publish a ProjectReleasedEvent, which the
 * recorded events check. The private helpers wrap the event, event-release, download and import
 * endpoints. Exported workbooks are opened and edited with Apache POI, so the import tests work on
 * real export output.
 */
package com.syrotro.station.metadata;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.metadata.event.ProjectReleasedEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.IndexDefinition;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/** Releasing a project's structure (and its events'), the versions, and the xlsx export, import and copy. */
@RecordApplicationEvents
class ProjectReleaseTest extends MetadataTestSupport {
    @Autowired
    private ApplicationEvents events;

    /**
     * Creates an event of disease type "history" and returns its id, taken as the largest id in
     * the project's event list. This assumes new events get the highest id.
     */
    private int event(int projectId, String name) throws Exception {
        ok(post("/api/meta/project/event"), Map.of("projectId", projectId, "name", name, "diseaseType", "history"));
        return ok(get("/api/meta/project/event/list").param("projectId", "" + projectId)).findValues("id").stream()
            .mapToInt(JsonNode::asInt).max().getAsInt();
    }

    /**
     * Reads the latest released definition of one event, with its eventVersion, projectVersion and
     * per-event domains and labels.
     */
    private JsonNode eventRelease(int projectId, int eventId) throws Exception {
        return ok(get("/api/meta/project/event/release/latest").param("projectId", "" + projectId)
            .param("eventId", "" + eventId));
    }

    /**
     * Calls mvc directly instead of ok because the body is binary. The content-type check makes
     * sure the bytes are a spreadsheetml workbook before a test opens them with XSSFWorkbook.
     */
    private byte[] download(String path, int projectId) throws Exception {
        var answer = mvc.perform(admin(get(path).param("projectId", "" + projectId))).andReturn().getResponse();
        assertThat(answer.getContentType()).startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml");
        return answer.getContentAsByteArray();
    }

    /**
     * The part is always sent as application/octet-stream, so only the file name varies; the
     * ".xls" name later in the tests is what triggers the xlsx-only refusal. The raw answer is
     * returned so callers can pass it to ok or refused.
     */
    private JsonNode importXlsx(int projectId, String name, byte[] content) throws Exception {
        return adminCall(multipart("/api/meta/project/imp").file(new MockMultipartFile("file", name,
            "application/octet-stream", content)).param("projectId", "" + projectId));
    }

    @Test
    void aReleaseBuildsTheIndexDefinition() throws Exception {
        int projectId = projectWithDomains();
        // Rewrites the second labtest field (index 1) as a NUMBER field named "result" with
        // unitProvided set, which is what makes the release add a unit field.
        ok(put("/api/meta/project/field"), Map.of("id", ok(get("/api/meta/project/field/list")
                .param("projectId", "" + projectId).param("domainName", "labtest")).at("/1/id").asInt(),
            "projectId", projectId, "domainName", "labtest", "name", "result", "label", "结果", "dataType", "NUMBER",
            "position", 2, "unitProvided", true));
        int eventId = event(projectId, "住院");
        // Before the first release, asking for the latest release is refused with a message naming
        // the project id.
        assertThat(refused(get("/api/meta/project/release/latest").param("projectId", "" + projectId)))
            .isEqualTo("项目#" + projectId + "#未发布");

        long version = release(projectId);
        assertThat(events.stream(ProjectReleasedEvent.class).map(ProjectReleasedEvent::getProjectId))
            .containsExactly(projectId);
        JsonNode info = ok(get("/api/meta/project/info").param("id", "" + projectId));
        assertThat(info.get("projectVersion").asLong()).isEqualTo(version);
        // The index name is "doc_index_", the project id, "_" and the first eight characters of
        // the version's decimal form. For example, project 7 at version 1234567890123 gives
        // doc_index_7_12345678.
        assertThat(info.get("dbName").asText()).isEqualTo("doc_index_" + projectId + "_" + ("" + version).substring(0, 8));
        assertThat(ok(get("/api/meta/project/all")).findValuesAsText("projectId")).contains("" + projectId);
        assertThat(ok(get("/api/meta/project/features")).isArray()).isTrue();

        // a field with a unit gets a KEYWORD field "<name>__UNIT" right after it
        JsonNode lab = ok(get("/api/meta/project/release/latest").param("projectId", "" + projectId)).at("/domains/2/fields");
        assertThat(lab.findValuesAsText("name")).containsExactly("itemName", "result", "result__UNIT");
        // The released positions are not the edited value 2. The unit field takes the position
        // right after its source field, 6 then 7.
        assertThat(lab.findValuesAsText("position")).containsExactly("3", "6", "7");

        // The supplier's definition must agree with the REST view: version as a string, the single
        // event as the main event, and the same index name as dbName.
        IndexDefinition definition = IndexDefinitionSupplier.get(projectId);
        assertThat(definition.getVersion()).isEqualTo("" + version);
        assertThat(definition.getMainEventId()).isEqualTo(eventId);
        assertThat(definition.getIndexName()).isEqualTo(info.get("dbName").asText());
        assertThat(definition.rootDomain().getName()).isEqualTo("patient");
        assertThat(definition.baseDomain().getName()).isEqualTo("visit");
        DomainInfo labtest = definition.domainByName("labtest");
        assertThat(labtest.getRepeatable()).isTrue();
        assertThat(labtest.fieldByName("result").getDataType()).isEqualTo(FieldDataType.NUMBER);
        assertThat(ok(get("/api/meta/project/definition").param("projectId", "" + projectId)).at("/domains/0/name")
            .asText()).isEqualTo("patient");

        // the only event is released along with the project, with every domain
        assertThat(ok(get("/api/meta/project/event/list").param("projectId", "" + projectId).param("actived", "true"))
            .findValuesAsText("id")).containsExactly("" + eventId);
        // With a single event, its own definition carries all three domains, not a subset chosen
        // by event fields.
        JsonNode eventDefinition = ok(get("/api/meta/project/definition").param("projectId", "" + projectId)
            .param("eventId", "" + eventId));
        assertThat(eventDefinition.get("eventId").asInt()).isEqualTo(eventId);
        assertThat(eventDefinition.get("domains")).hasSize(3);
        // The supplier's per-event definition carries the eventVersion string reported by the
        // event release endpoint.
        assertThat(IndexDefinitionSupplier.get(projectId, eventId).getVersion())
            .isEqualTo(eventRelease(projectId, eventId).get("eventVersion").asText());
    }

    @Test
    void aReleaseIsValidatedFirst() throws Exception {
        // Checks run in a fixed order, so each step fixes only the failure before it. The order
        // is: no domains; no patient domain; a patient domain with no fields, which still counts
        // as absent; and two domains sharing the label "就诊".
        int projectId = newProject();
        assertThat(refused(post("/api/meta/project/release"), Map.of("projectId", projectId))).isEqualTo("项目分组域列表为空");
        domain(projectId, "visit", "就诊", 4, 1);
        field(projectId, "visit", "visitTime", "DATE_TIME", 1);
        assertThat(refused(post("/api/meta/project/release"), Map.of("projectId", projectId)))
            .isEqualTo("必须存在且只能存在一个患者基本信息域定义");
        // a domain without fields is left out
        domain(projectId, "patient", "患者", 1, 1);
        assertThat(refused(post("/api/meta/project/release"), Map.of("projectId", projectId)))
            .isEqualTo("必须存在且只能存在一个患者基本信息域定义");
        field(projectId, "patient", "name", "KEYWORD", 1);
        domain(projectId, "labtest", "就诊", 8, 2);
        field(projectId, "labtest", "item", "KEYWORD", 1);
        assertThat(refused(post("/api/meta/project/release"), Map.of("projectId", projectId)))
            .isEqualTo("分组域中文名【就诊】存在重复，请修正！");
        // After all these refusals no metadata_project_info row exists for the project, so a
        // refused release writes nothing.
        assertThat(jdbc.queryForObject("select count(*) from metadata_project_info where id = ?", Integer.class,
            projectId)).isZero();

        int other = newProject();
        domain(other, "patient", "患者", 1, 1);
        field(other, "patient", "name", "KEYWORD", 1);
        // A project with only a patient domain fails the next rule: it lacks the medical-history
        // base domain.
        assertThat(refused(post("/api/meta/project/release"), Map.of("projectId", other)))
            .isEqualTo("必须存在且只能存在一个病史基本信息域定义");
        // Releasing an event that does not exist is refused before anything else is checked.
        assertThat(refused(post("/api/meta/project/event/release").param("projectId", "" + other)
            .param("eventId", "" + NO_SUCH_ID))).isEqualTo("项目事件信息获取失败");
    }

    @Test
    void eventsWithTheirOwnFieldsAndLabels() throws Exception {
        int projectId = projectWithDomains();
        int inpatient = event(projectId, "住院");
        event(projectId, "门诊");
        // With two events, neither has been released before, so this project release releases no
        // event.
        long version = release(projectId);
        // with several events, only events released before are released again
        assertThat(ok(get("/api/meta/project/event/list").param("projectId", "" + projectId).param("actived", "true")))
            .isEmpty();
        // No event version exists yet, so the latest-release lookup is refused.
        assertThat(refused(get("/api/meta/project/event/release/latest").param("projectId", "" + projectId)
            .param("eventId", "" + inpatient))).isEqualTo("当前项目事件未发布任何版本");

        // Gives the inpatient event one labtest field, plus label aliases for the domain and for
        // that field, which the event release then uses.
        ok(post("/api/meta/project/event/fields"), Map.of("projectId", projectId, "eventId", inpatient,
            "domains", List.of(Map.of("domainName", "labtest", "labelAlias", "住院检验")),
            "fields", List.of(Map.of("domainName", "labtest", "fieldName", "result", "labelAlias", "检验结果"))));
        // The event must be released explicitly here; the project release above did not do it.
        ok(post("/api/meta/project/event/release").param("projectId", "" + projectId).param("eventId", "" + inpatient));
        JsonNode first = eventRelease(projectId, inpatient);
        assertThat(first.get("projectVersion").asLong()).isEqualTo(version);
        assertThat(first.get("eventName").asText()).isEqualTo("住院");
        // the patient domain whole, other domains only with the event's fields, under its labels
        assertThat(first.get("domains").findValuesAsText("name")).containsExactly("patient", "name", "gender",
            "labtest", "result");
        // Index 1 is labtest. The event's aliases replace the domain and field labels.
        assertThat(first.at("/domains/1/domain/label").asText()).isEqualTo("住院检验");
        assertThat(first.at("/domains/1/fields/0/label").asText()).isEqualTo("检验结果");
        IndexDefinition definition = IndexDefinitionSupplier.get(projectId, inpatient);
        // The visit domain has no fields chosen for this event, so the event's definition leaves
        // it out entirely.
        assertThat(definition.domainByName("visit")).isNull();
        assertThat(definition.domainByName("labtest").getLabel()).isEqualTo("住院检验");

        // a new project release releases the event again, with the new version
        long second = release(projectId);
        JsonNode again = eventRelease(projectId, inpatient);
        assertThat(again.get("projectVersion").asLong()).isEqualTo(second);
        assertThat(again.get("eventVersion").asLong()).isGreaterThan(first.get("eventVersion").asLong());
        assertThat(IndexDefinitionSupplier.get(projectId, inpatient).getVersion()).isEqualTo(again.get("eventVersion").asText());
        assertThat(ok(get("/api/meta/project/event/list").param("projectId", "" + projectId).param("actived", "true"))
            .findValuesAsText("id")).containsExactly("" + inpatient);
        // Filtering the release page by eventId counts that event's two releases: the explicit one
        // and the one made by the second project release.
        assertThat(ok(post("/api/meta/project/release/page"), Map.of("query", Map.of("projectId", projectId,
            "eventId", inpatient))).get("total").asInt()).isEqualTo(2);

        // The eventId is put into the path's query string because download only adds projectId.
        byte[] xlsx = download("/api/meta/project/event/export?eventId=" + inpatient, projectId);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            // The event export writes the field alias in column 1 of the first data row of the
            // labtest sheet.
            assertThat(wb.getSheet("labtest").getRow(1).getCell(1).getStringCellValue()).isEqualTo("检验结果");
        }
    }

    @Test
    void versionsTemplatesAndTheirRemoval() throws Exception {
        int projectId = projectWithDomains();
        long v1 = release(projectId);
        // Binds the current version v1 to a template. The tag name carries uid so it does not
        // clash with other tests' templates.
        ok(post("/api/meta/project/template"), Map.of("projectId", projectId, "tagName", "模版" + uid));
        // A version can be bound to only one template.
        assertThat(refused(post("/api/meta/project/template"), Map.of("projectId", projectId, "tagName", "x")))
            .isEqualTo("当前项目版本已绑定到模版，请勿重复绑定");
        // A project with no release has no version to bind.
        assertThat(refused(post("/api/meta/project/template"), Map.of("projectId", newProject(), "tagName", "x")))
            .isEqualTo("项目版本信息获取失败");
        long v2 = release(projectId);
        long v3 = release(projectId);
        JsonNode page = ok(post("/api/meta/project/release/page"), Map.of("query", Map.of("projectId", projectId)));
        // The page lists versions newest first, so ids[0] is v3, ids[1] is v2 and ids[2] is v1.
        assertThat(page.get("items").findValuesAsText("version")).containsExactly("" + v3, "" + v2, "" + v1);
        int[] ids = page.get("items").findValues("id").stream().mapToInt(JsonNode::asInt).toArray();

        // v3 is the project's current version and cannot be deleted.
        assertThat(refused(delete("/api/meta/project/release").param("id", "" + ids[0])))
            .isEqualTo("当前项目版本为主版本，不可删除");
        // v1 is held by the template bound above, whose name appears in the message.
        assertThat(refused(delete("/api/meta/project/release").param("id", "" + ids[2])))
            .isEqualTo("当前项目版本关联到项目模版【模版" + uid + "】，不可删除");
        // v2 is neither current nor bound, so it can be deleted; deleting it a second time fails.
        ok(delete("/api/meta/project/release").param("id", "" + ids[1]));
        assertThat(refused(delete("/api/meta/project/release").param("id", "" + ids[1]))).isEqualTo("数据删除失败");
        // A version-specific lookup of the deleted v2 is refused, while v1 is still readable.
        assertThat(refused(get("/api/meta/project/release/latest").param("projectId", "" + projectId)
            .param("version", "" + v2))).isEqualTo("未获取到项目版本定义");
        assertThat(ok(get("/api/meta/project/release/latest").param("projectId", "" + projectId)
            .param("version", "" + v1)).get("projectVersion").asLong()).isEqualTo(v1);

        JsonNode templates = ok(post("/api/meta/project/template/page"), Map.of("pageSize", 100));
        // Scans a page of up to 100 templates from all projects for the one bound to this project.
        // That template must point at v1.
        int templateId = 0;
        for (JsonNode t : templates.get("items")) {
            if (t.get("projectId").asInt() == projectId) {
                templateId = t.get("id").asInt();
                assertThat(t.get("projectVersion").asLong()).isEqualTo(v1);
            }
        }
        ok(delete("/api/meta/project/template").param("id", "" + templateId));
        assertThat(refused(delete("/api/meta/project/template").param("id", "" + templateId))).isEqualTo("数据删除失败");

        // only the three latest versions are kept
        long v4 = release(projectId);
        assertThat(ok(post("/api/meta/project/release/page"), Map.of("query", Map.of("projectId", projectId)))
            .get("items").findValuesAsText("version")).containsExactly("" + v4, "" + v3);
    }

    @Test
    void exportImportAndCopy() throws Exception {
        int source = projectWithDomains();
        release(source);
        byte[] xlsx = download("/api/meta/project/export", source);
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            // The export puts a "domains" sheet first, then one sheet per domain named by the
            // domain name.
            assertThat(wb.getSheetAt(0).getSheetName()).isEqualTo("domains");
            assertThat(wb.getSheet("domains").getRow(3).getCell(2).getStringCellValue()).isEqualTo("事件扩展");
            // Row 2 of the labtest sheet is the NUMBER field. Column 2 holds the data type's
            // display label, not the enum name.
            assertThat(wb.getSheet("labtest").getRow(2).getCell(2).getStringCellValue()).isEqualTo("数值类型(含小数点)");
        }

        // the blank feature and remark cells of the export are read as empty
        int target = newProject();
        String newField = "imp" + uid;
        byte[] edited;
        // Renames the NUMBER field in the exported bytes, so the import meets one field name the
        // library has not seen.
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx)); var out = new ByteArrayOutputStream()) {
            wb.getSheet("labtest").getRow(2).getCell(0).setCellValue(newField);
            wb.write(out);
            edited = out.toByteArray();
        }
        // A fresh target gets all 3 domains and 5 fields. Importing the same file again adds
        // nothing, because existing domains and fields are skipped.
        assertThat(ok(importXlsx(target, "p.xlsx", edited)).asText()).isEqualTo("新增域定义3，新增字段定义5");
        assertThat(ok(importXlsx(target, "p.xlsx", edited)).asText()).isEqualTo("新增域定义0，新增字段定义0");
        JsonNode lab = ok(get("/api/meta/project/field/list").param("projectId", "" + target).param("domainName", "labtest"));
        assertThat(lab.findValuesAsText("name")).containsExactly("itemName", newField);
        // a name new to the library is added to it
        assertThat(ok(post("/api/meta/field/findByName"), Map.of("name", newField)).get("dataType").asText())
            .isEqualTo("NUMBER");
        // The check is on the file name's extension; the bytes are the same valid workbook.
        assertThat(refused(importXlsx(target, "p.xls", edited))).isEqualTo("只支持xlsx的文件格式");
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx)); var out = new ByteArrayOutputStream()) {
            // A type label outside the export's vocabulary makes the whole import fail.
            wb.getSheet("labtest").getRow(1).getCell(2).setCellValue("整数");
            wb.write(out);
            assertThat(refused(importXlsx(newProject(), "p.xlsx", out.toByteArray()))).isEqualTo("不支持的字段类型");
        }

        // copy adds what the target lacks
        int copy = newProject();
        domain(copy, "patient", "患者", 1, 1);
        field(copy, "patient", "name", "KEYWORD", 1);
        ok(post("/api/meta/project/copy").param("sourceId", "" + source).param("targetId", "" + copy));
        ok(post("/api/meta/project/copy").param("sourceId", "" + source).param("targetId", "" + copy));
        assertThat(ok(get("/api/meta/project/domain/list").param("projectId", "" + copy)).findValuesAsText("name"))
            .containsExactly("patient", "visit", "labtest");
        assertThat(ok(get("/api/meta/project/field/list").param("projectId", "" + copy).param("domainName", "patient"))
            .findValuesAsText("name")).containsExactly("name", "gender");
        // Copy reads the source's released definition, so an unreleased source is refused.
        assertThat(refused(post("/api/meta/project/copy").param("sourceId", "" + copy).param("targetId", "" + source)))
            .isEqualTo("项目#" + copy + "#未发布");
    }
}
