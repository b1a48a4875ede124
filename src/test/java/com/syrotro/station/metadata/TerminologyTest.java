/*
 * Tests terminology metadata over MockMvc. A terminology field belongs to a project and either a
 * hospital or the whole project (hospital -1), and may point at a rule. Rules are versioned by
 * posting with an existing id. Fields and rules round-trip through an xlsx export and upload, and
 * rule templates pair a group and field name with a rule. Revision tasks are made from mapping
 * configs, one per hospital of an event, then cancelled or resolved. The private helpers build
 * field bodies, query fields, find items by field name and upload workbooks.
 */
package com.syrotro.station.metadata;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Terminology fields and rules (with xlsx export and upload), rule templates and revision tasks. */
class TerminologyTest extends MetadataTestSupport {
    /**
     * The upload checks the part's content type. The same bytes named t.xlsx are refused when sent
     * as application/octet-stream.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Builds a field body for event -1 and module "入院". A hospitalId of -1 makes the field
     * project-wide, and ruleId -1 leaves it without a rule, so its calcLevel reads null.
     */
    private Map<String, Object> field(int projectId, int hospitalId, String group, String name, int ruleId) {
        return Map.of("projectId", projectId, "eventId", -1, "hospitalId", hospitalId, "ruleId", ruleId,
            "moduleName", "入院", "groupName", group, "fieldName", name);
    }

    /**
     * Map.of is immutable, so the query is copied into a HashMap before the optional hospitalId is
     * added. Without a hospital only project-wide fields come back; with one, that hospital's
     * fields come back as well.
     */
    private JsonNode fields(int projectId, Integer hospitalId) throws Exception {
        Map<String, Object> query = new HashMap<>(Map.of("projectId", projectId));
        if (hospitalId != null) {
            query.put("hospitalId", hospitalId);
        }
        return ok(post("/api/meta/terminology/fields"), query);
    }

    /**
     * Returns the first item whose fieldName matches, or null when none does.
     */
    private static JsonNode byName(JsonNode items, String fieldName) {
        for (JsonNode item : items) {
            if (item.get("fieldName").asText().equals(fieldName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The hospital parameter is optional and is left off the upload when null. The raw answer is
     * returned so callers can read /msg or pass it to refused.
     */
    private JsonNode upload(int projectId, Integer hospitalId, String contentType, byte[] content) throws Exception {
        var request = multipart("/api/meta/terminology/fields/upload")
            .file(new MockMultipartFile("file", "t.xlsx", contentType, content)).param("projectId", "" + projectId);
        if (hospitalId != null) {
            request.param("hospitalId", "" + hospitalId);
        }
        return adminCall(request);
    }

    @Test
    void fieldsRulesAndTheirXlsx() throws Exception {
        int projectId = newProject();
        // The answer body is the new rule's id.
        int rule = ok(post("/api/meta/terminology/rule"), Map.of("calcLevel", "L1", "source", "LIS")).asInt();
        // a rule given an id is a new version of it
        int rule2 = ok(post("/api/meta/terminology/rule"), Map.of("id", rule, "calcLevel", "L2", "source", "LIS")).asInt();
        // The history of the newest version lists both versions, newest first.
        assertThat(ok(get("/api/meta/terminology/rule/history").param("ruleId", "" + rule2)).findValuesAsText("calcLevel"))
            .containsExactly("L2", "L1");
        // A rule whose only content is a blank remark counts as empty.
        assertThat(refused(post("/api/meta/terminology/rule"), Map.of("remark", " "))).isEqualTo("术语规则内容为空");

        ok(post("/api/meta/terminology/field"), field(projectId, -1, "检验", "结果", -1));
        ok(post("/api/meta/terminology/field"), field(projectId, 3, "诊断", "入院诊断", rule2));
        // A field body without hospitalId is refused; -1 has to be sent explicitly for a
        // project-wide field.
        assertThat(refused(post("/api/meta/terminology/field"), Map.of("projectId", projectId, "eventId", -1)))
            .isEqualTo("医院ID为空");
        assertThat(fields(projectId, null).findValuesAsText("fieldName")).containsExactly("结果");
        JsonNode all = fields(projectId, 3);
        assertThat(all.findValuesAsText("fieldName")).containsExactlyInAnyOrder("结果", "入院诊断");
        assertThat(byName(all, "入院诊断").get("calcLevel").asText()).isEqualTo("L2");
        assertThat(refused(post("/api/meta/terminology/fields"), Map.of())).isEqualTo("项目ID为空");

        int resultId = byName(all, "结果").get("id").asInt();
        // An update body without an id is refused.
        assertThat(refused(put("/api/meta/terminology/field"), field(projectId, -1, "检验", "x", -1)))
            .isEqualTo("记录ID为空");
        // Copies the immutable body into a HashMap so the record id can be added for the rename.
        Map<String, Object> rename = new HashMap<>(field(projectId, -1, "检验", "结果值", -1));
        rename.put("id", resultId);
        ok(put("/api/meta/terminology/field"), rename);

        var answer = mvc.perform(admin(get("/api/meta/terminology/fields/export").param("projectId", "" + projectId)
            .param("hospitalId", "3"))).andReturn().getResponse();
        // The file name comes URL-encoded in the "fn" header. It carries the project, the hospital
        // and a 14-digit timestamp.
        assertThat(URLDecoder.decode(answer.getHeader("fn"), StandardCharsets.UTF_8))
            .matches("术语规则_P" + projectId + "_H3_\\d{14}\\.xlsx");
        byte[] edited;
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(answer.getContentAsByteArray()));
             var out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.getSheet("术语集");
            // Row 2 is the header row, so data starts at row 3.
            assertThat(sheet.getRow(2).getCell(0).getStringCellValue()).isEqualTo("模块名称");
            // rows hold module, group, field name, source level, calc level, ...; the module is merged
            for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                String name = sheet.getRow(r).getCell(2).getStringCellValue();
                // Column 4 is the calc level. The renamed field gets L9 and every other row gets
                // L3.
                sheet.getRow(r).getCell(4).setCellValue(name.equals("结果值") ? "L9" : "L3");
            }
            wb.write(out);
            edited = out.toByteArray();
        }
        // for hospital 3: its own field's rule is updated, the project-wide one gets a hospital copy
        assertThat(upload(projectId, 3, XLSX, edited).at("/msg").asText()).isEqualTo("解析到术语规则 新增：1， 更新: 1");
        all = fields(projectId, 3);
        assertThat(all.findValuesAsText("calcLevel")).contains("L3", "L9");
        // The project-wide original is unchanged; the hospital upload gave hospital 3 its own copy
        // instead.
        assertThat(fields(projectId, null).at("/0/calcLevel").isNull()).isTrue();
        // Uploading the same file again for the same hospital finds nothing to add or change.
        assertThat(upload(projectId, 3, XLSX, edited).at("/msg").asText()).isEqualTo("解析到术语规则 新增：0， 更新: 0");
        assertThat(upload(projectId, null, XLSX, edited).at("/msg").asText()).isEqualTo("解析到术语规则 新增：1， 更新: 1");
        assertThat(refused(upload(projectId, 3, "application/octet-stream", edited))).isEqualTo("只支持xlsx的文件");
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(edited)); var out = new ByteArrayOutputStream()) {
            // Changing a header cell makes the file fail the layout check, so only exported
            // layouts are accepted.
            wb.getSheetAt(0).getRow(2).getCell(3).setCellValue("来源");
            wb.write(out);
            assertThat(refused(upload(projectId, 3, XLSX, out.toByteArray()))).isEqualTo("文件格式错误，请重新导出后编辑再上传");
        }

        // copy to another project: the hospital's fields go to the target hospital
        int target = newProject();
        // The second copy adds nothing, and both copied fields land on hospital 5. Both names show
        // that the hospital-3 set copied includes the copy made by the upload.
        ok(post("/api/meta/terminology/field/copy"), Map.of("spId", projectId, "shId", 3, "tpId", target, "thId", 5));
        ok(post("/api/meta/terminology/field/copy"), Map.of("spId", projectId, "shId", 3, "tpId", target, "thId", 5));
        JsonNode copied = fields(target, 5);
        assertThat(copied.findValuesAsText("fieldName")).containsExactlyInAnyOrder("结果值", "入院诊断");
        assertThat(copied.findValuesAsText("hospitalId")).containsExactlyInAnyOrder("5", "5");
        // A copy body without a target project id is refused.
        assertThat(refused(post("/api/meta/terminology/field/copy"), Map.of("spId", projectId))).isEqualTo("目标项目ID为空");
        // without a target hospital the hospital's fields become project-wide (-1)
        int wide = newProject();
        ok(post("/api/meta/terminology/field/copy"), Map.of("spId", projectId, "shId", 3, "tpId", wide));
        // Leaving out thId puts both copied fields on hospital -1.
        assertThat(fields(wide, null).findValuesAsText("hospitalId")).containsOnly("-1").hasSize(2);

        // After deleting one copied field, deleting it again fails and one field is left for
        // hospital 5.
        int removed = copied.get(0).get("id").asInt();
        ok(delete("/api/meta/terminology/field").param("id", "" + removed));
        assertThat(refused(delete("/api/meta/terminology/field").param("id", "" + removed))).isEqualTo("数据删除失败");
        assertThat(fields(target, 5)).hasSize(1);
    }

    @Test
    void ruleTemplates() throws Exception {
        // A rule needs only one non-empty attribute, here a classify value.
        int rule = ok(post("/api/meta/terminology/rule"), Map.of("classify", "检验")).asInt();
        // The group name carries uid, so the page query below sees only this test's templates.
        int id = ok(post("/api/meta/terminology/template"), Map.of("ruleId", rule, "groupName", "组" + uid,
            "fieldName", "甲")).asInt();
        assertThat(refused(post("/api/meta/terminology/template"), Map.of("groupName", "组", "fieldName", "甲")))
            .isEqualTo("术语规则ID为空");
        // a template with its rule: a new rule each time, the old one kept as its origin
        ok(post("/api/meta/terminology/template/rule"), Map.of("groupName", "组" + uid, "fieldName", "乙", "calcLevel", "T1"));
        Map<String, Object> query = Map.of("query", Map.of("groupName", "组" + uid));
        JsonNode page = ok(post("/api/meta/terminology/template/page"), query);
        assertThat(page.get("items").findValuesAsText("fieldName")).containsExactlyInAnyOrder("甲", "乙");
        JsonNode second = byName(page.get("items"), "乙");
        // Sending the template id and its current ruleId makes a new rule. The template then
        // points at it, and its originId keeps the earlier rule's id.
        ok(post("/api/meta/terminology/template/rule"), Map.of("id", second.get("id").asInt(), "ruleId",
            second.get("ruleId").asInt(), "groupName", "组" + uid, "fieldName", "乙", "calcLevel", "T2"));
        JsonNode changed = byName(ok(post("/api/meta/terminology/template/page"), query).get("items"), "乙");
        assertThat(changed.get("calcLevel").asText()).isEqualTo("T2");
        assertThat(changed.get("originId").asInt()).isEqualTo(second.get("ruleId").asInt());
        // A template whose rule would have no content is refused.
        assertThat(refused(post("/api/meta/terminology/template/rule"), Map.of("groupName", "组", "fieldName", "丙")))
            .isEqualTo("术语规则内容为空");

        ok(delete("/api/meta/terminology/template").param("id", "" + id));
        assertThat(refused(delete("/api/meta/terminology/template").param("id", "" + id))).isEqualTo("数据删除失败");
        // Deleting the first template leaves only the one created with its rule.
        assertThat(ok(post("/api/meta/terminology/template/page"), query).get("total").asInt()).isEqualTo(1);
    }

    @Test
    void revisionTasksPerHospitalEvent() throws Exception {
        int projectId = newProject();
        // One mapping config per hospital for event 2. These configs are what revision tasks are
        // assigned to.
        for (int hospital : List.of(3, 5)) {
            ok(post("/api/elink/mappingconfig"), Map.of("projectId", projectId, "hospitalId", hospital,
                "hospitalName", "医院" + hospital, "eventId", 2, "eventName", "住院"));
        }
        // Lists configs of the project that no task for labtest.result under rule 1 has taken yet.
        Map<String, Object> unassigned = Map.of("query", Map.of("projectId", projectId, "dn", "labtest", "fn", "result",
            "ruleId", 1));
        JsonNode configs = ok(post("/api/meta/terminology/task/hospitals"), unassigned);
        assertThat(configs.get("items").findValuesAsText("hospitalName")).containsExactlyInAnyOrder("医院3", "医院5");
        assertThat(refused(post("/api/meta/terminology/task/hospitals"), Map.of("query", Map.of("projectId", projectId))))
            .isEqualTo("分组域名为空");

        // Task fields shared by every config it is assigned to.
        Map<String, Object> task = Map.of("projectId", projectId, "ruleId", 1, "dn", "labtest", "fn", "result",
            "groupName", "检验", "fieldName", "结果", "leaderId", "admin", "leaderName", "管理员", "wantedTime", "2027-01-10");
        // The config ids are sent as a JSON array taken straight from the listing, so one task
        // goes to each hospital.
        ok(post("/api/meta/terminology/task/add"), Map.of("task", task, "configIds",
            configs.get("items").findValues("id")));
        assertThat(refused(post("/api/meta/terminology/task/add"), Map.of("task", Map.of("projectId", projectId),
            "configIds", List.of(1)))).isEqualTo("术语详情ID为空");
        // Both configs now have tasks, so none is left unassigned.
        assertThat(ok(post("/api/meta/terminology/task/hospitals"), unassigned).get("total").asInt()).isZero();

        JsonNode tasks = ok(post("/api/meta/terminology/task/page").param("qt", "1"),
            Map.of("query", Map.of("projectId", projectId))).get("items");
        // Both new tasks start in status 1.
        assertThat(tasks.findValuesAsText("taskStatus")).containsExactly("1", "1");
        assertThat(tasks.get(0).get("wantedTime").asText()).isEqualTo("2027-01-10");
        assertThat(refused(post("/api/meta/terminology/task/page").param("qt", "1"), Map.of())).isEqualTo("查询体为空");

        // Cancels the first task and resolves the second with a remark.
        ok(post("/api/meta/terminology/task/cancel"), Map.of("id", tasks.get(0).get("id").asInt()));
        ok(post("/api/meta/terminology/task/resolve"), Map.of("id", tasks.get(1).get("id").asInt(), "remark", "已改"));
        // Resolving an id that does not exist fails at the database step, not at validation.
        assertThat(refused(post("/api/meta/terminology/task/resolve"), Map.of("id", NO_SUCH_ID))).isEqualTo("数据库操作失败");
        assertThat(refused(post("/api/meta/terminology/task/cancel"), Map.of())).isEqualTo("ID为空");
        // Status 3 selects the resolved task only. It keeps the remark and gets an actual
        // completion time.
        JsonNode done = ok(post("/api/meta/terminology/task/page").param("qt", "2"),
            Map.of("query", Map.of("projectId", projectId, "taskStatus", 3))).get("items");
        assertThat(done).hasSize(1);
        assertThat(done.get(0).get("remark").asText()).isEqualTo("已改");
        assertThat(done.get(0).get("actualTime").isNull()).isFalse();
    }
}
