/*
 * Builds study configs on the seeded patients and checks the study data they yield. The data is
 * paged per patient, with one object per group label, filtered by a search, and exported through
 * the queue into a sheet whose columns follow the groups. A second config shows that a baseline
 * group and a visit point group sharing one label keep separate columns.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PatientStudyDataControllerTest extends ResearchDocsSupport {
    private static final String PATH = "/api/research/study/data";

    /**
     * Builds one field set with a single field. The entries of more, passed through m, are put
     * over the set, so they can add keys such as statRule or replace defaults.
     */
    private static Map<String, Object> fieldSet(String fetchType, String domain, String field, String label, String key,
                                                String type, Object... more) {
        Map<String, Object> set = m("fetchType", fetchType, "domainName", domain, "fields", List.of(m("fieldName", field,
            "fieldLabel", label, "uniqueKey", key, "dataType", type)));
        set.putAll(m(more));
        return set;
    }

    @Test
    void studyDataPicksTheBaselineAndVisitPointsOfEachPatientAndIsExportedByTheQueue() throws Exception {
        Docs d = docs();
        // The baseline takes the patient name, the visit diagnosis, a summed drug dose and a
        // constant. The visit point, from 200 to 400 days after the baseline, takes the diagnosis.
        Map<String, Object> config = m("baseline", m("eventId", d.event(), "groups", List.of(m("name", "g1", "label", "基线",
            "fieldSets", List.of(fieldSet("MAPPING", "patient", "name", "姓名", "b_name", "KEYWORD"),
                fieldSet("MAPPING", "visit", "diag", "诊断", "b_diag", "TEXT"),
                fieldSet("STATIC", "drug", "dose", "总剂量", "b_dose", "NUMBER", "statRule", "SUM"),
                m("fetchType", "CONST", "name", "来源", "fixedVal", "CRF", "fields", List.of(m("fieldName", "src",
                    "fieldLabel", "来源", "uniqueKey", "b_src", "dataType", "KEYWORD"))))))),
            "visitPoints", List.of(m("name", "随访", "daysLeft", 200, "daysRight", 400, "groups", List.of(m("name", "g2",
                "label", "随访", "fieldSets", List.of(fieldSet("MAPPING", "visit", "diag", "诊断", "v_diag", "TEXT")))))));
        okIn(d.p(), post("/api/research/study/config"), m("projectId", d.p(), "name", "研究组" + uid, "description", "d",
            "enabled", 1, "config", config));
        JsonNode configs = okIn(d.p(), get(PATH + "/configs").param("projectId", "" + d.p()), null);
        assertThat(texts(configs, "/name")).containsExactly("研究组" + uid);
        int configId = configs.at("/0/id").asInt();

        JsonNode page = okIn(d.p(), post(PATH + "/page"), search(d.p(), "configId", configId, "rootIds", List.of(d.zhang(), d.wang())));
        // Items come in no fixed order, so the zhang patient is found through _pat_info/rootId.
        JsonNode zhang = page.get("items").get(texts(page.get("items"), "/_pat_info/rootId").indexOf(d.zhang()));
        // the earliest visit is the baseline; V2 falls 311 days after it
        assertThat(zhang.get("基线").toString()).isEqualTo("{\"b_name\":\"张三\",\"b_diag\":\"社区获得性肺炎\",\"b_dose\":0.7,\"b_src\":\"CRF\"}");
        assertThat(zhang.get("随访").toString()).isEqualTo("{\"v_diag\":\"2型糖尿病\"}");
        assertThat(page.get("total").asInt()).isEqualTo(2);
        JsonNode women = okIn(d.p(), post(PATH + "/page"), search(d.p(), "configId", configId, "searchQuery",
            query(item("patient", "sex", "eq", "女"))));
        // Filtering on sex leaves only the li patient.
        assertThat(texts(women.get("items"), "/基线/b_name")).containsExactly("李四");
        // A page without configId is refused, and an unknown configId is refused as missing.
        assertThat(refusedIn(d.p(), post(PATH + "/page"), base(d.p()))).isEqualTo("配置ID为空");
        assertThat(refusedIn(d.p(), post(PATH + "/page"), search(d.p(), "configId", NO_SUCH_ID))).isEqualTo("导出配置对象不存在");

        // The export is queued. Its record is then taken as the newest one and driven to
        // completion with scheduleTick.
        assertThat(callIn(d.p(), post(PATH + "/exp"), search(d.p(), "configId", configId, "configName", "研究组")).get("msg")
            .asText()).isEqualTo("导出任务添加成功");
        int id = newestRecord(d.p());
        JsonNode record = runUntilDone(d.p(), id, this::scheduleTick);
        assertThat(record.get("outputType").asText()).isEqualTo("study");
        assertThat(record.get("taskStatus").asText()).isEqualTo("succeed");
        List<List<String>> rows = sheets(download("/api/research/output/record", record.get("filepath").asText())).get("Sheet1");
        // The second row holds the field labels under a blank first cell, and patient rows start
        // at index 2.
        assertThat(rows.get(1)).containsExactly("", "姓名", "诊断", "总剂量", "来源", "诊断");
        // The li patient has no summed dose and no visit inside the 200 to 400 day window, so
        // those cells are empty.
        assertThat(rows.subList(2, 5)).contains(List.of(d.zhang(), "张三", "社区获得性肺炎", "0.7", "CRF", "2型糖尿病"),
            List.of(d.li(), "李四", "肺炎链球菌肺炎", "", "CRF", ""));

        // a baseline group and a visit point group with one label keep their own columns
        Map<String, Object> shared = m("baseline", m("eventId", d.event(), "groups", List.of(m("name", "g1", "label", "检查",
            "fieldSets", List.of(fieldSet("MAPPING", "patient", "name", "姓名", "b_name", "KEYWORD"))))),
            "visitPoints", List.of(m("name", "随访", "daysLeft", 200, "daysRight", 400, "groups", List.of(m("name", "g2",
                "label", "检查", "fieldSets", List.of(fieldSet("MAPPING", "visit", "diag", "诊断", "v_diag", "TEXT")))))));
        okIn(d.p(), post("/api/research/study/config"), m("projectId", d.p(), "name", "同名" + uid, "description", "d",
            "enabled", 1, "config", shared));
        configs = okIn(d.p(), get(PATH + "/configs").param("projectId", "" + d.p()), null);
        okIn(d.p(), post(PATH + "/exp"), search(d.p(), "configId", configs.at("/" + texts(configs, "/name").indexOf("同名" + uid)
            + "/id").asInt(), "configName", "同名", "rootIds", List.of(d.zhang())));
        record = runUntilDone(d.p(), newestRecord(d.p()), this::scheduleTick);
        rows = sheets(download("/api/research/output/record", record.get("filepath").asText())).get("Sheet1");
        // Only the zhang patient is exported, and the row holds both the baseline name and the
        // visit point diagnosis, so the shared label did not merge the groups.
        assertThat(rows.get(2)).containsExactly(d.zhang(), "张三", "2型糖尿病");
    }
}
