/*
 * Exercises the index document endpoints end to end against a released project with two keyed
 * domains and two extension domains. Each test first calls project() to build and release that
 * schema and register a hospital. It then calls patient() and history(), whose returned rootId and
 * baseId feed every later request. Assertions read both the paged list endpoints (through page)
 * and the search index (through searchIndex), so each write is checked in both places. Order
 * matters inside each test: edits, deletes, resume, reindex and rehosp all act on the ids produced
 * earlier.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.main.cache.HospitalLocalCache;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IndexDocsControllerTest extends EtlTestSupport {
    /**
     * Base path shared by every document endpoint; sub paths such as /patient, /mh and their /exts
     * forms are appended to it.
     */
    private static final String DOC = "/api/elink/index/doc";

    /**
     * These three ids are set by project() and read by patient(), history() and page(), so
     * project() must run first in each test.
     */
    private int projectId;
    private int eventId;
    private int hospitalId;

    /** A released project: patient_info keyed by PAT_ID with allergy docs, mh_info keyed by VISIT_NO with labs. */
    private void project() throws Exception {
        projectId = project("ALL", 0);
        // PAT_ID is given as the key of patient_info, which lets a second patient() call with the
        // same PAT_ID find the stored patient.
        keyedDomain(projectId, "patient_info", 1, "PAT_ID", "NAME:KEYWORD", "PAT_ID:KEYWORD");
        domain(projectId, "allergy", 2, 2, "DRUG:KEYWORD");
        keyedDomain(projectId, "mh_info", 4, "VISIT_NO", "DIAG:TEXT", "VISIT_NO:KEYWORD", "IN_DATE:DATE");
        domain(projectId, "lab_item", 2, 8, "ITEM:KEYWORD", "VAL:NUMBER");
        // The event is created as the main, enabled event, and its disease type carries uid.
        ok(post("/api/meta/project/event"), Map.of("projectId", projectId, "name", "住院", "diseaseType", "h7_" + uid,
            "main", true, "enabled", 1, "position", 1));
        release(projectId);
        // The first entry of the event list is taken as the event id; this project has only the
        // one event created above.
        eventId = ok(get("/api/meta/project/event/list").param("projectId", "" + projectId)).at("/0/id").asInt();
        hospitalId = hospital("h7文档医院");
    }

    /**
     * Creates, or finds by PAT_ID, a patient with a patient_info doc and two allergy docs, and
     * returns the rootId from the response.
     */
    private String patient(String patId, String name) throws Exception {
        return ok(post(DOC + "/patient"), Map.of("projectId", projectId, "hospitalId", hospitalId, "docs",
            Map.of("patient_info", Map.of("NAME", name, "PAT_ID", patId),
                "allergy", List.of(Map.of("DRUG", "青霉素"), Map.of("DRUG", "头孢"))))).get("rootId").asText();
    }

    /**
     * Adds a history under rootId for the project's event, with an mh_info doc keyed by VISIT_NO
     * and two lab_item docs, and returns its baseId.
     */
    private String history(String rootId, String visitNo) throws Exception {
        return ok(post(DOC + "/mh"), Map.of("projectId", projectId, "eventId", eventId, "hospitalId", hospitalId,
            "rootId", rootId, "docs", Map.of("mh_info", Map.of("DIAG", "高血压", "VISIT_NO", visitNo, "IN_DATE", "2026-01-05"),
                "lab_item", List.of(Map.of("ITEM", "GLU", "VAL", 5.6), Map.of("ITEM", "TC", "VAL", 4.2))))).get("baseId").asText();
    }

    /**
     * Builds a list query from projectId plus keyValues read as name, value pairs. For example,
     * page("mh/exts", "hospitalId", 5, "baseId", "b") queries {projectId, hospitalId=5, baseId=b}.
     * An odd number of keyValues throws ArrayIndexOutOfBoundsException on the last key.
     */
    private JsonNode page(String kind, Object... keyValues) throws Exception {
        // Copied into a HashMap because Map.of is immutable and the put below would throw.
        Map<String, Object> query = new java.util.HashMap<>(Map.of("projectId", projectId));
        for (int i = 0; i < keyValues.length; i += 2) {
            query.put((String) keyValues[i], keyValues[i + 1]);
        }
        return docs(kind, query);
    }

    @Test
    void patientsAndHistoriesAreCreatedEditedAndDeletedWithTheirDocsInBothStores() throws Exception {
        project();
        String rootId = patient("X1", "张三");
        // A patient request without hospitalId is refused with the missing-hospital message.
        assertThat(refused(post(DOC + "/patient"), Map.of("projectId", projectId, "docs", Map.of()))).isEqualTo("医院ID为空");
        // the unique key finds the stored patient
        assertThat(patient("X1", "张三丰")).isEqualTo(rootId);
        String baseId = history(rootId, "V1");
        // A history for an unknown rootId is refused, and the message echoes that id.
        assertThat(refused(post(DOC + "/mh"), Map.of("projectId", projectId, "eventId", eventId, "hospitalId", hospitalId,
            "rootId", "none" + uid, "docs", Map.of("mh_info", Map.of("DIAG", "x"))))).isEqualTo("患者数据不存在: none" + uid);
        // NAME shows the second patient() call updated the found patient instead of adding one.
        assertThat(ok(get(DOC + "/patient").param("projectId", "" + projectId).param("hospitalId", "" + hospitalId)
            .param("patientId", rootId)).at("/content/NAME").asText()).isEqualTo("张三丰");
        // A total of 1 confirms that the repeated PAT_ID did not create a second patient.
        assertThat(page("patients").get("total").asInt()).isEqualTo(1);
        assertThat(page("mhs").at("/items/0/baseId").asText()).isEqualTo(baseId);
        // Extension lists need hospitalId; both allergy docs of the patient come back.
        JsonNode allergies = page("patient/exts", "hospitalId", hospitalId).get("items");
        assertThat(allergies.findValuesAsText("DRUG")).containsExactlyInAnyOrder("青霉素", "头孢");
        JsonNode labs = page("mh/exts", "hospitalId", hospitalId, "baseId", baseId).get("items");
        assertThat(labs.findValuesAsText("ITEM")).containsExactlyInAnyOrder("GLU", "TC");
        // Both extension list endpoints refuse a query that lacks hospitalId.
        assertThat(refused(post(DOC + "/mh/exts"), Map.of("pageIndex", 1, "pageSize", 9, "query", Map.of("projectId",
            projectId)))).isEqualTo("医院ID为空");
        assertThat(refused(post(DOC + "/patient/exts"), Map.of("pageIndex", 1, "pageSize", 9, "query", Map.of("projectId",
            projectId)))).isEqualTo("医院ID为空");

        // edits: a history edit only takes the project's fields; both are logged
        ok(post(DOC + "/mh/edit"), Map.of("projectId", projectId, "hospitalId", hospitalId, "baseId", baseId,
            "docs", Map.of("mh_info", Map.of("DIAG", "高血压II级"))));
        // A field outside the released mh_info fields is refused, with the domain and field named
        // in the message.
        assertThat(refused(post(DOC + "/mh/edit"), Map.of("projectId", projectId, "hospitalId", hospitalId,
            "baseId", baseId, "docs", Map.of("mh_info", Map.of("NOPE", 1))))).isEqualTo("分组域[mh_info]中字段[NOPE]不存在");
        ok(post(DOC + "/patient/edit"), Map.of("projectId", projectId, "hospitalId", hospitalId, "rootId", rootId,
            "docs", Map.of("patient_info", Map.of("NAME", "张三"))));
        // Editing an unknown rootId is refused.
        assertThat(refused(post(DOC + "/patient/edit"), Map.of("projectId", projectId, "hospitalId", hospitalId,
            "rootId", "none", "docs", Map.of()))).isEqualTo("患者数据不存在: none");
        // The edit log is filtered by editType EDIT and must hold entries for both edited domains,
        // with the new DIAG in an afterContent.
        JsonNode edits = ok(post(DOC + "/edit/log"), Map.of("pageIndex", 1, "pageSize", 20,
            "query", Map.of("projectId", projectId, "editType", "EDIT"))).get("items");
        assertThat(edits.findValuesAsText("domainName")).contains("mh_info", "patient_info");
        assertThat(edits.findValuesAsText("afterContent").toString()).contains("高血压II级");
        // The search index holds the edited DIAG as well, in exactly one mh_info doc for this
        // baseId.
        assertThat(searchIndex(projectId, "baseId:" + baseId + " AND domainName:mh_info").findValuesAsText("DIAG"))
            .containsExactly("高血压II级");

        // extension docs are deleted one by one
        String lab = labs.get(0).get("uid").asText();
        // Deletes the first lab doc by its uid; a second delete of the same uid is then refused
        // because it no longer exists.
        ok(delete(DOC + "/mh/ext").param("projectId", "" + projectId).param("hospitalId", "" + hospitalId).param("docId", lab));
        assertThat(refused(delete(DOC + "/mh/ext").param("projectId", "" + projectId).param("hospitalId", "" + hospitalId)
            .param("docId", lab))).isEqualTo("文档不存在: " + lab);
        ok(delete(DOC + "/patient/ext").param("projectId", "" + projectId).param("hospitalId", "" + hospitalId)
            .param("docId", allergies.get(0).get("uid").asText()));
        // Passing the root doc's id to the extension delete is refused.
        assertThat(refused(delete(DOC + "/patient/ext").param("projectId", "" + projectId)
            .param("hospitalId", "" + hospitalId).param("docId", rootId))).isEqualTo("只能删除扩展文档");
        // All four domain names still appear for the patient, since one allergy doc and one lab
        // doc remain after the single deletes.
        assertThat(searchIndex(projectId, "rootId:" + rootId).findValuesAsText("domainName"))
            .containsExactlyInAnyOrder("patient_info", "allergy", "mh_info", "lab_item");

        // a deleted history is resumed with the docs deleted with it
        ok(delete(DOC + "/mh").param("projectId", "" + projectId).param("hospitalId", "" + hospitalId).param("baseId", baseId));
        // After the history is deleted, the list total is 0, a second delete is refused, and no
        // indexed doc keeps this baseId.
        assertThat(page("mhs").get("total").asInt()).isZero();
        assertThat(refused(delete(DOC + "/mh").param("projectId", "" + projectId).param("hospitalId", "" + hospitalId)
            .param("baseId", baseId))).isEqualTo("病史数据不存在: " + baseId);
        assertThat(searchIndex(projectId, "baseId:" + baseId).size()).isZero();
        // Resume takes its parameters in the query string; baseId is appended per call.
        String resume = DOC + "/mh/resume?projectId=" + projectId + "&eventId=" + eventId + "&hospitalId=" + hospitalId;
        // Sent as admin. The count at the end of the message is 2: the mh_info doc plus the one
        // lab_item left after the single delete above.
        assertThat(call(admin(post(resume + "&baseId=" + baseId))).get("msg").asText()).isEqualTo("还原已删除数据成功 2");
        assertThat(searchIndex(projectId, "baseId:" + baseId).findValuesAsText("domainName"))
            .containsExactlyInAnyOrder("mh_info", "lab_item");
        // An unknown baseId fails to resume.
        assertThat(refused(post(resume + "&baseId=none"))).isEqualTo("还原已删除数据失败");

        // Deleting the patient also clears its history: both list totals sum to 0 and no indexed
        // doc keeps this rootId.
        ok(delete(DOC + "/patient").param("projectId", "" + projectId).param("hospitalId", "" + hospitalId).param("rootId", rootId));
        assertThat(page("patients").get("total").asInt() + page("mhs").get("total").asInt()).isZero();
        assertThat(searchIndex(projectId, "rootId:" + rootId).size()).isZero();
        assertThat(refused(delete(DOC + "/patient").param("projectId", "" + projectId).param("hospitalId", "" + hospitalId)
            .param("rootId", rootId))).isEqualTo("患者数据不存在: " + rootId);
    }

    @Test
    void processesReindexAndRehospitalizationRewriteAPatientsDocs() throws Exception {
        project();
        String rootId = patient("X2", "李四");
        String baseId = history(rootId, "V2");
        // The project's index name is used below to delete a doc directly in OpenSearch.
        String index = definitionFactory.getByProject(projectId).indexName();
        // Common query string for the process, reindex and rehosp calls.
        String p = "?projectId=" + projectId + "&hospitalId=" + hospitalId;

        // a history's post-processes run again: the hospital's new name is filled in
        ok(put("/api/main/hospital/update"), Map.of("id", hospitalId, "title", "h7新名" + uid));
        // The cache is re-initialised after the hospital update and before the process call, whose
        // result is checked for the new title.
        HospitalLocalCache.init();
        ok(post(DOC + "/mh/process" + p + "&eventId=" + eventId + "&baseId=" + baseId));
        // hospName in the history content now holds the renamed title.
        assertThat(page("mhs").at("/items/0/content/hospName").asText()).isEqualTo("h7新名" + uid);
        // Process calls with an unknown baseId or rootId are refused.
        assertThat(refused(post(DOC + "/mh/process" + p + "&eventId=" + eventId + "&baseId=none"))).isEqualTo("病史数据为空");
        ok(post(DOC + "/patient/process" + p + "&rootId=" + rootId));
        assertThat(refused(post(DOC + "/patient/process" + p + "&rootId=none"))).isEqualTo("患者数据为空");

        // reindex writes the patient's docs to OpenSearch again
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(searchUrl + "/" + index + "/_doc/" + rootId))
            .DELETE().build(), HttpResponse.BodyHandlers.ofString());
        // Deleting the doc whose id is rootId leaves no patient_info doc, so the root doc is
        // stored under the patient's rootId.
        assertThat(searchIndex(projectId, "domainName:patient_info").size()).isZero();
        // Reindex writes the patient_info doc back with its NAME.
        ok(post(DOC + "/patient/reindex" + p + "&rootId=" + rootId));
        assertThat(searchIndex(projectId, "domainName:patient_info").findValuesAsText("NAME")).containsExactly("李四");

        int target = hospital("h7目标医院");
        // 6 is the patient's doc count: patient_info, two allergy, mh_info and two lab_item.
        assertThat(ok(post(DOC + "/patient/rehosp" + p + "&rootId=" + rootId + "&targetHospitalId=" + target)).asInt())
            .isEqualTo(6);
        // Stats grouped by hospital show the patient and its one event only under the target
        // hospital.
        assertThat(ok(get(DOC + "/stat").param("projectId", "" + projectId).param("terms", "hospital")).toString())
            .isEqualTo("{\"hospital\":[{\"hospitalId\":" + target + ",\"subjects\":1,\"events\":1}]}");
        // Every indexed doc of the patient now carries the target hospitalId.
        assertThat(searchIndex(projectId, "rootId:" + rootId).findValuesAsText("hospitalId")).containsOnly("" + target);
        // Without targetHospitalId the call is refused with a message naming that parameter.
        assertThat(refused(post(DOC + "/patient/rehosp" + p + "&rootId=" + rootId))).contains("targetHospitalId");
    }
}
