/*
 * Checks that a project's scripts shape the documents that a condition_push task pushes. script
 * registers one script for the whole project; the test registers five types and waits until
 * ProjectProcessScriptSupport returns all five compiled and unchanged. It then runs the task and
 * checks the validation log, the history fields set by the pre-process and event scripts, and the
 * patient field set by the patient script. byVisit reduces a page of docs to uniqueSource and one
 * content field, for comparing with map literals.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.elink.process.ProjectProcessScriptSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The project's global scripts as the processes the document store runs on every import. */
class ProjectProcessScriptSupportTest extends EtlTestSupport {
    @Autowired
    private ProjectProcessScriptSupport scriptSupport;

    /**
     * The script is registered with eventId and hospitalId -1, and the test later finds it under
     * the ETL's own event and hospital.
     */
    private void script(int projectId, String type, String content) throws Exception {
        ok(post("/api/elink/mapping/script"), Map.of("projectId", projectId, "eventId", -1, "hospitalId", -1,
            "scriptType", type, "scriptId", scriptInfo(content), "processType", 1));
    }

    /**
     * A field the doc lacks reads as an empty string, because at() yields a missing node whose
     * asText is empty.
     */
    private static Map<String, String> byVisit(JsonNode docs, String field) {
        Map<String, String> values = new HashMap<>();
        docs.forEach(d -> values.put(d.get("uniqueSource").asText(), d.at("/content/" + field).asText()));
        return values;
    }

    @Test
    void preTransformValidateAndPostScriptsShapeThePushedDocuments() throws Exception {
        emr(null);
        // The diagnosis of visit 3 is set to spaces, so it becomes empty only after the transform
        // script trims it.
        jdbc.update("update " + EMR + ".h7_visit set diag = '  ' where id = 3");
        // Three extra fields give the scripts somewhere to write: SRC and LAB_CNT on histories,
        // VISITS on patients.
        Etl etl = etl("mh_info:SRC:KEYWORD", "mh_info:LAB_CNT:NUMBER_INT", "patient_info:VISITS:NUMBER_INT");
        int p = etl.projectId();
        // The pre-process returns SRC 'pre' for mh_info, which must show up on every pushed
        // history.
        script(p, "EVENT_PRE_PROCESS", "static Map transform(Map source) { [mh_info: [SRC: 'pre']] }");
        script(p, "EVENT_TRANSFORM", "static void transform(Map s) { if (s.mh_info?.DIAG instanceof String) "
            + "s.mh_info.DIAG = s.mh_info.DIAG.trim() }");
        // An empty DIAG yields a one-message list; any non-empty list rejects the record.
        script(p, "EVENT_VALIDATE", "static List validate(Map s) { s.mh_info?.DIAG ? [] : ['诊断为空'] }");
        // The event process watches and includes lab_item and sets LAB_CNT to the number of lab
        // items, or to 0 when there are none.
        script(p, "EVENT_PROCESS", "static List watch() { ['lab_item'] }\nstatic List include() { ['lab_item'] }\n"
            + "static Map handler(Map s) { [mh_info: [LAB_CNT: (s.lab_item ?: []).size()]] }");
        // The patient process counts the included mh_info docs into VISITS.
        script(p, "PATIENT_PROCESS", "static List watch() { ['mh_info'] }\nstatic List include() { ['mh_info'] }\n"
            + "static Map handler(Map s) { [patient_info: [VISITS: s.mh_info.size()]] }");
        // each script change recompiles the project's scripts (announced on the Redis stream): wait until
        // all five are compiled and no further recompilation follows
        Object[] compiled = new Object[1];
        // Each pass waits 1.5 seconds and passes only when it finds the same five classes as the
        // pass before, so a recompilation that lands between two passes sends the loop around
        // again.
        runUntil(() -> {
            Thread.sleep(1500);
            try {
                List<Object> classes = new ArrayList<>();
                for (String t : List.of("EVENT_PRE_PROCESS", "EVENT_TRANSFORM", "EVENT_VALIDATE", "EVENT_PROCESS",
                    "PATIENT_PROCESS")) {
                    scriptSupport.scriptItemsByType(t, p, etl.eventId(), etl.hospitalId()).forEach(i -> classes.add(i.clazz()));
                }
                boolean stable = classes.size() == 5 && classes.equals(compiled[0]);
                compiled[0] = classes;
                return stable;
            } catch (RuntimeException e) {
                // read while a recompilation replaced the scripts
                return false;
            }
        });

        int id = task(etl, "condition_push", Map.of());
        ok(post("/api/elink/task/start").param("taskId", "" + id));
        Map<String, Object> row = finished(id);
        // done_count counts all four histories, including the one that fails validation.
        assertThat(row).containsEntry("task_status", "succeed").containsEntry("done_count", 4);
        // history 3's diagnosis is blank once trimmed: it fails validation and is logged as such
        long batch = ((Number) row.get("data_batch")).longValue();
        // Records that failed validation are logged under the task's data batch with status 400.
        JsonNode failed = ok(post("/api/elink/task/log/page"), Map.of("pageIndex", 1, "pageSize", 5,
            "query", Map.of("batch", batch, "status", 400))).get("items");
        assertThat(failed.findValuesAsText("emrId")).containsExactly("3");
        assertThat(failed.findValuesAsText("message")).containsExactly("数据校验未通过: 诊断为空");

        JsonNode mhs = docs("mhs", Map.of("projectId", p)).get("items");
        // Visit 3 was rejected, so only visits 1, 2 and 4 have history docs.
        assertThat(byVisit(mhs, "SRC")).isEqualTo(Map.of("1", "pre", "2", "pre", "4", "pre"));
        // The LAB_CNT values 2, 1 and 0 are the lab item counts per visit, read back as text.
        assertThat(byVisit(mhs, "LAB_CNT")).isEqualTo(Map.of("1", "2", "2", "1", "4", "0"));
        assertThat(byVisit(docs("patients", Map.of("projectId", p)).get("items"), "VISITS"))
            .isEqualTo(Map.of("P001", "2", "P002", "1"));
    }
}
