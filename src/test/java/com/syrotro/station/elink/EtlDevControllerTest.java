/*
 * Exercises the developer endpoints for one ETL config. It reads a raw EMR record with its related
 * rows, maps a record or a JSON body of the same shape into domain data, and pushes either one
 * into the docs. It then reads a patient's docs by domain and gets a sample record for an event.
 * The push of history 1 supplies the rootId that the patient docs read depends on, so the order of
 * calls matters.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EtlDevControllerTest extends EtlTestSupport {
    private static final String D = "/api/elink/dev";

    @Test
    void developersReadMapAndPushSingleRecordsAndLookAtAPatientsDocs() throws Exception {
        emr(null);
        Etl etl = etl();
        String cfg = "" + etl.configId();
        assertThat(ok(post(D + "/sms").param("mobile", "13800000000").param("content", "h7")).asBoolean()).isTrue();

        // a record: its main row and the rows of the related tables
        JsonNode record = ok(get(D + "/data/" + EMR + "/" + etl.type() + "/2"));
        assertThat(record.at("/h7_visit/diag").asText()).isEqualTo("糖尿病");
        assertThat(record.at("/h7_patient/0/name").asText()).isEqualTo("李四");
        assertThat(record.at("/h7_lab/0/item").asText()).isEqualTo("GLU");
        assertThat(refused(get(D + "/data/" + EMR + "/" + etl.type() + "/99"))).isEqualTo("主表[h7_visit]中[id=99]的记录不存在");
        // pack takes the config id instead of the source type and returns the same record as the
        // GET form.
        assertThat(ok(post(D + "/data/pack").param("configId", cfg).param("emrDb", EMR).param("emrId", "2")))
            .isEqualTo(record);
        assertThat(ok(get(D + "/data/historys").param("configId", cfg).param("emrDbName", EMR)).findValuesAsText("id"))
            .containsExactly("1", "2", "3", "4");

        // History 3 belongs to P003, and its only lab row holds 6.3, so NAME and the first VAL
        // come from those rows.
        JsonNode mapped = ok(post(D + "/data/mapping").param("configId", cfg).param("emrDb", EMR).param("emrId", "3"));
        assertThat(mapped.at("/data/patient_info/NAME").asText()).isEqualTo("王五");
        assertThat(mapped.at("/data/lab_item/0/VAL").asDouble()).isEqualTo(6.3);
        assertThat(refused(post(D + "/data/mapping").param("configId", "" + NO_SUCH_ID).param("emrDb", EMR)
            .param("emrId", "3"))).isEqualTo("配置获取失败");
        Map<String, Object> json = Map.of("h7_visit", Map.of("id", 9, "diag", "JSON病史", "in_date", "2026-05-01"),
            "h7_patient", List.of(Map.of("pat_id", "P009", "name", "赵九", "gender", "女")), "h7_lab", List.of());
        assertThat(ok(post(D + "/data/mapping_data").param("configId", cfg), json).at("/data/mh_info/DIAG").asText())
            .isEqualTo("JSON病史");

        // pushes: a record of the database, and one given in the body
        JsonNode pushed = ok(post(D + "/data/push").param("configId", cfg).param("emrDb", EMR).param("emrId", "1"));
        assertThat(pushed.get("subjectCreated").asBoolean()).isTrue();
        String rootId = pushed.get("rootId").asText();
        assertThat(refused(post(D + "/data/push").param("configId", "" + NO_SUCH_ID).param("emrDb", EMR)
            .param("emrId", "1"))).isEqualTo("配置获取失败");
        assertThat(ok(post(D + "/data/push_data").param("configId", cfg), json).get("eventCreated").asBoolean()).isTrue();
        assertThat(refused(post(D + "/data/push_data").param("configId", "" + NO_SUCH_ID), json)).isEqualTo("配置获取失败");
        // Only P001 and P009 appear: history 1 belongs to P001, and the body adds P009. The
        // mapping calls stored no patient, since P003 is absent.
        assertThat(docs("patients", Map.of("projectId", etl.projectId())).get("items").findValuesAsText("uniqueSource"))
            .containsExactlyInAnyOrder("P001", "P009");

        // the docs of a patient, of some domains or of all
        String patdocs = D + "/data/patdocs?projectId=" + etl.projectId() + "&hospitalId=" + etl.hospitalId()
            + "&rootId=" + rootId;
        JsonNode all = ok(get(patdocs));
        assertThat(all.at("/patient_info/content/NAME").asText()).isEqualTo("张三");
        // GLU and TC are the two lab rows of history 1, the record pushed for this rootId.
        assertThat(all.get("lab_item").findValuesAsText("ITEM")).containsExactlyInAnyOrder("GLU", "TC");
        assertThat(ok(get(patdocs + "&colls=mh_info")).has("lab_item")).isFalse();

        JsonNode sample = ok(get(D + "/data/random").param("projectId", "" + etl.projectId())
            .param("eventId", "" + etl.eventId()));
        // The sample comes from no source row: its number field reads as zero and its text field
        // as empty.
        assertThat(sample.at("/lab_item/VAL").asInt()).isZero();
        assertThat(sample.at("/mh_info/DIAG").asText()).isEmpty();
    }
}
