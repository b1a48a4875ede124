/*
 * Drives ETL tasks through the task controller against an EMR database seeded by the support
 * helpers: tasks are created from a push configuration, started, and read back through finished.
 * Their output is then checked in the document endpoints, the search index and the push log. rerun
 * chains pause, restart and start so that a finished task runs again from its cursor, which the
 * cache test uses to see when a mapping change takes effect. The tests also pin down which status
 * transitions are accepted and which refusal messages are returned.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class TaskControllerTest extends EtlTestSupport {

    /**
     * Only asks for the start; callers read the outcome with finished.
     */
    private void start(int taskId) throws Exception {
        ok(post("/api/elink/task/start").param("taskId", "" + taskId));
    }

    /** Runs a finished task again, from its cursor: paused, restarted (created again) and started. */
    private Map<String, Object> rerun(int taskId) throws Exception {
        // A restart is refused while the task is already created (see the pause/restart test), so
        // the finished task is paused first.
        ok(put("/api/elink/task/pause").param("id", "" + taskId));
        ok(put("/api/elink/task/restart").param("id", "" + taskId));
        start(taskId);
        return finished(taskId);
    }

    /**
     * Gathers the text at a JSON pointer from each element; a path missing from an element yields
     * an empty string, as Jackson's at returns a missing node.
     */
    private static List<String> texts(JsonNode items, String path) {
        List<String> values = new ArrayList<>();
        items.forEach(i -> values.add(i.at(path).asText()));
        return values;
    }

    @Test
    void aConditionPushLoadsTheEmrRecordsIntoDocumentsOfMariaDbAndOpenSearch() throws Exception {
        int coded = hospital("h7编码医院");
        ok(post("/api/main/hospital/code"), Map.of("hospitalId", coded, "hospitalCode", "H7C" + uid));
        // Seeding the EMR with this code routes one history to the coded hospital.
        emr("H7C" + uid);
        Etl etl = etl();
        // The create refusals come in this order: no configId, an unknown config, an unknown
        // warehouse database, and finally a duplicate of a task type that already exists.
        assertThat(refused(post("/api/elink/task"), Map.of("taskName", "condition_push", "dbName", EMR))).isEqualTo("配置ID为空");
        assertThat(refused(post("/api/elink/task"), Map.of("configId", NO_SUCH_ID, "taskName", "condition_push",
            "dbName", EMR))).isEqualTo("推送配置不存在");
        assertThat(refused(post("/api/elink/task"), Map.of("configId", etl.configId(), "taskName", "condition_push",
            "dbName", "emr_h7_none"))).isEqualTo("数据仓库不存在，请检查仓库配置");
        int id = task(etl, "condition_push", Map.of());
        assertThat(refused(post("/api/elink/task"), Map.of("configId", etl.configId(), "taskName", "condition_push",
            "dbName", EMR))).endsWith("的同类型任务已创建或正在执行");

        start(id);
        // pages of 3 rows: histories 2 and 3 end the first page and are read again (and dropped) with 4
        Map<String, Object> row = finished(id);
        // Each of the four histories is counted once, even though two of them are read twice.
        assertThat(row).containsEntry("task_status", "succeed").containsEntry("total_count", 4)
            .containsEntry("done_count", 4).containsEntry("progress", 100);

        // P001's two histories are one patient; history 3 went to the hospital of its code
        JsonNode patients = docs("patients", Map.of("projectId", etl.projectId())).get("items");
        assertThat(texts(patients, "/uniqueSource")).containsExactlyInAnyOrder("P001", "P002", "P003");
        JsonNode mhs = docs("mhs", Map.of("projectId", etl.projectId(), "hospitalId", etl.hospitalId())).get("items");
        // Filtering by the main hospital leaves histories 1, 2 and 4, because history 3 went to
        // the coded hospital.
        assertThat(texts(mhs, "/uniqueSource")).containsExactlyInAnyOrder("1", "2", "4");
        assertThat(texts(mhs, "/content/hospName")).containsOnly("h7医院" + uid);
        JsonNode stat = ok(get("/api/elink/index/doc/stat").param("projectId", "" + etl.projectId()).param("terms", "hospital"));
        // The two hospitals sum to 3 subjects and 4 events, which matches three patients and four
        // histories.
        assertThat(stat.get("hospital").toString()).contains("{\"hospitalId\":" + etl.hospitalId() + ",\"subjects\":2,\"events\":3}",
            "{\"hospitalId\":" + coded + ",\"subjects\":1,\"events\":1}");

        // The index holds the DIAG of all four histories, including the one stored under the coded
        // hospital.
        JsonNode indexed = searchIndex(etl.projectId(), "domainName:mh_info");
        assertThat(texts(indexed, "/_source/content/DIAG")).containsExactlyInAnyOrder("高血压", "糖尿病", "冠心病", "高血压复诊");
        // Only the coded hospital's lab item, TC, carries that hospital id.
        assertThat(searchIndex(etl.projectId(), "domainName:lab_item AND hospitalId:" + coded).findValuesAsText("ITEM"))
            .containsExactly("TC");
        // There is one patient_info document per patient, so P001's two histories do not duplicate
        // it.
        assertThat(searchIndex(etl.projectId(), "domainName:patient_info").size()).isEqualTo(3);

        // every pushed history is logged under the task's batch
        long batch = ((Number) row.get("data_batch")).longValue();
        // All four pushes fall into a single group with status 200.
        assertThat(ok(post("/api/elink/task/log/stat"), Map.of("batch", batch)).toString())
            .isEqualTo("[{\"status\":200,\"count\":4}]");
        JsonNode logs = ok(post("/api/elink/task/log/page"), Map.of("pageIndex", 1, "pageSize", 10,
            "query", Map.of("batch", batch))).get("items");
        assertThat(texts(logs, "/emrId")).containsExactlyInAnyOrder("1", "2", "3", "4");
        // The baseId of history 1's log entry is used to fetch its items, which hold only that
        // history.
        String baseOfOne = logs.findParents("emrId").stream().filter(l -> l.get("emrId").asText().equals("1"))
            .findFirst().orElseThrow().get("baseId").asText();
        assertThat(ok(post("/api/elink/task/log/items").param("baseId", baseOfOne)).findValuesAsText("emrId"))
            .containsExactly("1");
        // A page request without a query object is refused.
        assertThat(refused(post("/api/elink/task/log/page"), Map.of("pageIndex", 1, "pageSize", 10))).isEqualTo("查询对象为空");
        ok(post("/api/elink/task/log/clear"));
        // After clear, the same batch has no log groups left.
        assertThat(ok(post("/api/elink/task/log/stat"), Map.of("batch", batch)).size()).isZero();
    }

    /**
     * Returns the DIAG of history 4 stored under the given hospital; orElseThrow fails the test
     * when that history is absent.
     */
    private String diagOfFour(Etl etl, int hospitalId) throws Exception {
        JsonNode mhs = docs("mhs", Map.of("projectId", etl.projectId(), "hospitalId", hospitalId)).get("items");
        return mhs.findParents("uniqueSource").stream().filter(d -> d.get("uniqueSource").asText().equals("4"))
            .findFirst().orElseThrow().at("/content/DIAG").asText();
    }

    @Test
    void theFilterLimitsAndRedirectsThePushAndACachedTransformLastsUntilCleared() throws Exception {
        emr(null);
        Etl etl = etl();
        int redirect = hospital("h7重定向医院");
        // The condition keeps only histories whose diag starts with the given prefix and moves
        // them to another hospital, so two of the four are pushed and both carry the redirect
        // hospital id.
        ok(post("/api/elink/mappingconfig/filters"), Map.of("configId", etl.configId(), "conSql", "diag like '高血压%'",
            "redirectHospital", redirect));
        int id = task(etl, "condition_push", Map.of());
        start(id);
        assertThat(finished(id)).containsEntry("task_status", "succeed").containsEntry("done_count", 2);
        assertThat(texts(docs("mhs", Map.of("projectId", etl.projectId())).get("items"), "/hospitalId"))
            .containsExactly("" + redirect, "" + redirect);

        // the mapping changes; a restart of the task (from its cursor, history 4) keeps the cached transform
        JsonNode fields = ok(post("/api/elink/mapping/field/list"), Map.of("projectId", etl.projectId(),
            "eventId", etl.eventId(), "hospitalId", etl.hospitalId(), "domainName", "mh_info"));
        // This is the id of the DIAG mapping row, which the update below must name.
        int diag = fields.findParents("fieldName").stream().filter(f -> f.get("fieldName").asText().equals("DIAG"))
            .findFirst().orElseThrow().get("id").asInt();
        // DIAG is remapped to the visit's pat_id column, so a freshly built transform would write
        // P001 instead of a diagnosis.
        ok(put("/api/elink/mapping/field"), Map.of("id", diag, "projectId", etl.projectId(), "eventId", etl.eventId(),
            "hospitalId", etl.hospitalId(), "domainName", "mh_info", "fieldName", "DIAG", "mappingType", 1,
            "tableName", "h7_visit", "columnName", "pat_id"));
        // Running from the cursor reads only history 4.
        assertThat(rerun(id)).containsEntry("done_count", 1);
        // The old diagnosis shows that the cached transform, not the new mapping, produced the
        // document.
        assertThat(diagOfFour(etl, redirect)).isEqualTo("高血压复诊");
        // Clearing with the project alone is refused, and the message names eventId.
        assertThat(refused(post("/api/elink/task/cleardtcache").param("projectId", "" + etl.projectId())))
            .contains("eventId");
        ok(post("/api/elink/task/cleardtcache").param("projectId", "" + etl.projectId())
            .param("eventId", "" + etl.eventId()).param("hospitalId", "" + etl.hospitalId()));
        // Once the cache is cleared for the project, event and hospital, reruns repeat until
        // history 4 carries P001 from the new mapping.
        runUntil(() -> rerun(id) != null && diagOfFour(etl, redirect).equals("P001"));
    }

    @Test
    void aTestPushWritesTheDocumentsOfItsFirstRowsToAnExcelFileAndStoresNothing() throws Exception {
        emr(null);
        Etl etl = etl();
        // With totalLimit 3, the run counts and finishes exactly three rows.
        int id = task(etl, "test_pushing", Map.of("totalLimit", 3));
        start(id);
        assertThat(finished(id)).containsEntry("task_status", "succeed").containsEntry("done_count", 3)
            .containsEntry("total_count", 3);
        // A test push stores no documents.
        assertThat(docs("patients", Map.of("projectId", etl.projectId())).get("total").asInt()).isZero();

        // The file is fetched through mvc directly because the body is binary; its name comes back
        // in the fn header.
        MockHttpServletResponse file = mvc.perform(admin(get("/api/elink/task/file").param("taskId", "" + id)))
            .andReturn().getResponse();
        assertThat(file.getHeader("fn")).isEqualTo("etl_test_" + id + ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(file.getContentAsByteArray()))) {
            // There is one sheet per domain, in this order.
            assertThat(List.of(wb.getSheetName(0), wb.getSheetName(1), wb.getSheetName(2)))
                .containsExactly("patient_info", "mh_info", "lab_item");
            Sheet mh = wb.getSheet("mh_info");
            // rows 0-2 are the header (domain, labels, names); one row per history from row 3
            assertThat(mh.getRow(2).getCell(3).getStringCellValue()).isEqualTo("DIAG");
            assertThat(List.of(mh.getRow(3).getCell(3).getStringCellValue(), mh.getRow(4).getCell(3).getStringCellValue(),
                mh.getRow(5).getCell(3).getStringCellValue())).containsExactlyInAnyOrder("高血压", "糖尿病", "冠心病");
            // getLastRowNum is zero-based: 6 means rows 0 to 6, which is three header rows plus
            // four lab rows.
            assertThat(wb.getSheet("lab_item").getLastRowNum()).isEqualTo(6);
        }
        int none = task(etl, "condition_push", Map.of());
        // A task that never ran has no file to download.
        assertThat(refused(get("/api/elink/task/file").param("taskId", "" + none))).isEqualTo("下载的文件不存在");
        ok(put("/api/elink/task/cancel").param("id", "" + none));
    }

    @Test
    void tasksArePausedRestartedAndCancelledOneByOneOrAllOfAConfig() throws Exception {
        emr(null);
        Etl etl = etl();
        int a = task(etl, "condition_push", Map.of());
        // A created task is paused and then restarted back to created; a second restart from
        // created is refused.
        ok(put("/api/elink/task/pause").param("id", "" + a));
        assertThat(taskRow(a)).containsEntry("task_status", "paused");
        ok(put("/api/elink/task/restart").param("id", "" + a));
        assertThat(taskRow(a)).containsEntry("task_status", "created");
        assertThat(refused(put("/api/elink/task/restart").param("id", "" + a))).isEqualTo("当前任务不支持重启操作");
        ok(put("/api/elink/task/cancel").param("id", "" + a));
        assertThat(taskRow(a)).containsEntry("task_status", "canceled");

        int b = task(etl, "test_pushing", Map.of("totalLimit", 1));
        int c = task(etl, "emr_data_monitor", Map.of());
        ok(put("/api/elink/task/pause").param("id", "" + c));
        // cancelall cancels every task of the config whatever its state, here b while created and
        // c while paused.
        ok(put("/api/elink/task/cancelall").param("configId", "" + etl.configId()));
        assertThat(List.of(taskRow(b).get("task_status"), taskRow(c).get("task_status"))).containsOnly("canceled");
        assertThat(refused(put("/api/elink/task/cancelall").param("configId", "" + NO_SUCH_ID))).isEqualTo("配置记录不存在");

        // The filter on project, status and database name returns all three cancelled tasks of
        // this config.
        JsonNode page = ok(post("/api/elink/task/page"), Map.of("pageIndex", 1, "pageSize", 10,
            "query", Map.of("projectId", etl.projectId(), "taskStatus", "canceled", "emrDbName", "h7_" + uid)));
        assertThat(page.get("items").findValuesAsText("taskName"))
            .containsExactlyInAnyOrder("condition_push", "test_pushing", "emr_data_monitor");
        // A page request without a query is refused.
        assertThat(refused(post("/api/elink/task/page"), Map.of("pageIndex", 1, "pageSize", 10))).isEqualTo("查询参数为空");
    }
}
