/*
 * Drives a subject export record through its life cycle. A column config and an export request
 * create the record, and scheduleTick runs it to completion. The /api/study/output/record
 * endpoints then page the record, report its progress, check and download its file, redo it as a
 * new record and delete that copy. Later steps reuse the id and file of the first run, so the
 * order matters.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class StudyOutputRecordControllerTest extends ResearchDocsSupport {
    private static final String PATH = "/api/study/output/record";

    @Test
    void subjectExportsAreListedDownloadedRedoneAndRemoved() throws Exception {
        Docs d = docs();
        okIn(d.p(), post("/api/research/output/bycolumns"), search(d.p(), "columns", columns("patient.name")));
        okIn(d.p(), post("/api/study/doc/exp"), search(d.p(), "configName", "受试者" + uid, "rootIds", List.of(d.zhang())));
        int id = newestRecord(d.p());
        String file = runUntilDone(d.p(), id, this::scheduleTick).get("filepath").asText();

        // only the subject exports, of any project
        JsonNode page = okIn(d.p(), post(PATH + "/page"), m("query", m("projectId", d.p()), "pageSize", 100));
        assertThat(texts(page.get("items"), "/outputType")).containsOnly("subject");
        assertThat(texts(page.get("items"), "/taskDesc")).contains("受试者" + uid + "导出");
        // A finished task reports progress 100.
        assertThat(okIn(d.p(), get(PATH + "/progress").param("taskId", "" + id), null).asInt()).isEqualTo(100);
        assertThat(okIn(d.p(), get(PATH + "/check/file").param("filepath", file), null).asBoolean()).isTrue();
        // A blank path is refused as empty, and a path with an extra character is refused on /file
        // as a file that does not exist.
        assertThat(refusedIn(d.p(), get(PATH + "/check/file").param("filepath", " "), null)).isEqualTo("导出文件路径为空");
        assertThat(sheets(download(PATH, file)).get("Sheet1").get(2)).startsWith(d.zhang(), "张三", "男", "13812345678");
        assertThat(refusedIn(d.p(), get(PATH + "/file").param("filepath", file + "x"), null)).isEqualTo("下载的文件不存在");

        // Redo leaves the record as it is and adds a new one, read back as the newest, which must
        // run to success on its own.
        assertThat(callIn(d.p(), post(PATH + "/redo").param("taskId", "" + id), null).get("msg").asText()).isEqualTo("新增导出记录成功");
        int redo = newestRecord(d.p());
        assertThat(runUntilDone(d.p(), redo, this::scheduleTick).get("taskStatus").asText()).isEqualTo("succeed");
        assertThat(refusedIn(d.p(), post(PATH + "/redo").param("taskId", "" + NO_SUCH_ID), null)).isEqualTo("导出记录不存在");
        okIn(d.p(), delete(PATH).param("id", "" + redo), null);
        // Deleting the redo copy leaves the original record listed.
        assertThat(texts(okIn(d.p(), post(PATH + "/page"), m("query", m("projectId", d.p()), "pageSize", 100)).get("items"), "/id"))
            .contains("" + id).doesNotContain("" + redo);
    }
}
