/*
 * Tests the subject search and export under /api/study/doc. A patient edit adds an allergy
 * document, a search by sex returns the matching subjects with their documents and columns, and an
 * export request queues a record that the researchOutputJobHandler job turns into a spreadsheet.
 * The order matters: the search must follow the edit, and each export is checked through the
 * newest record.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class StudyDocControllerTest extends ResearchDocsSupport {
    private static final String PATH = "/api/study/doc";

    @Test
    void subjectsAreSearchedWithTheirDocumentsAndExportedByTheXxlJob() throws Exception {
        Docs d = docs();
        okIn(d.p(), post("/api/research/patient/edit"), m("projectId", d.p(), "hospitalId", d.hospital(), "rootId", d.zhang(),
            "docs", m("allergy", List.of(m("allergen", "青霉素")))));
        // The search runs after refresh, so its result includes the allergy just added.
        refresh(d.p());
        JsonNode found = okIn(d.p(), post(PATH + "/search"), search(d.p(), "searchQuery", query(item("patient", "sex", "eq", "男"))));
        assertThat(texts(found.get("items"), "/content/name")).containsExactlyInAnyOrder("张三", "王五");
        // Items come back in no fixed order, so the item for d.zhang() is picked by the position
        // of that rootId.
        JsonNode zhang = found.get("items").get(texts(found.get("items"), "/rootId").indexOf(d.zhang()));
        assertThat(zhang.at("/content/allergy").toString()).isEqualTo("[{\"allergen\":\"青霉素\"}]");
        assertThat(texts(found.get("columns"), "/fieldName")).startsWith("name", "sex", "phone", "allergen", "visitNo");

        assertThat(callIn(d.p(), post(PATH + "/exp"), search(d.p(), "configName", "受试者", "rootIds", List.of(d.li(), d.wang())))
            .get("msg").asText()).isEqualTo("导出任务添加成功");
        int id = newestRecord(d.p());
        // The trigger is handed to runUntilDone as a callback, and each call passes a fresh
        // System.nanoTime() value.
        JsonNode record = runUntilDone(d.p(), id, () -> trigger("researchOutputJobHandler", "", System.nanoTime()));
        assertThat(record.get("taskStatus").asText()).isEqualTo("succeed");
        assertThat(record.get("taskDesc").asText()).isEqualTo("受试者导出");
        List<List<String>> rows = sheets(download("/api/study/output/record", record.get("filepath").asText())).get("Sheet1");
        // Row 1 is the header, with an empty first cell above the rootId column; data starts at
        // row 2, and a subject without a phone gets an empty cell.
        assertThat(rows.get(1)).startsWith("", "姓名", "性别", "电话", "过敏原");
        assertThat(rows.subList(2, rows.size())).containsExactlyInAnyOrder(List.of(d.li(), "李四", "女", "13900001111"),
            List.of(d.wang(), "王五", "男", ""));

        // a desensitized export leaves out the fields flagged sensitive
        okIn(d.p(), post("/api/research/field/extprop"), m("projectId", d.p(), "eventId", 0, "domainName", "patient",
            "fieldName", "phone", "label", "电话", "extProp", "sensitive", "extJson", "{\"code\":\"phone\"}"));
        okIn(d.p(), post(PATH + "/exp"), search(d.p(), "configName", "受试者", "rootIds", List.of(d.li()), "sensitive", true));
        record = runUntilDone(d.p(), newestRecord(d.p()), () -> trigger("researchOutputJobHandler", "", System.nanoTime()));
        rows = sheets(download("/api/study/output/record", record.get("filepath").asText())).get("Sheet1");
        // Once phone is flagged sensitive, the desensitized export drops the whole column rather
        // than masking its values.
        assertThat(rows.get(1)).startsWith("", "姓名", "性别", "过敏原");
        assertThat(rows.get(2)).containsExactly(d.li(), "李四", "女");
    }
}
