/*
 * Follows one export record through its life. A by-columns export is made, then its record is
 * paged, its progress and file are checked, the file is fetched and counted, the task is redone,
 * and both records are removed. Every step reuses the file path and record ids from earlier steps,
 * so the call order matters. The same endpoints are also probed with unknown ids, altered paths
 * and a second project member to pin their refusals and empty results.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class OutputTaskRecordControllerTest extends ResearchDocsSupport {
    private static final String PATH = "/api/research/output/record";

    @Test
    void aUsersExportsAreListedDownloadedCountedRedoneAndRemoved() throws Exception {
        Docs d = docs();
        // The export answers with the generated file path as text. That path is reused below to
        // check, fetch and count downloads of the file.
        String file = okIn(d.p(), post("/api/research/output/bycolumns"), search(d.p(), "columns", columns("patient.name"),
            "baseIds", List.of(d.v4()))).asText();
        int id = newestRecord(d.p());
        JsonNode page = okIn(d.p(), post(PATH + "/page"), m("query", m("outputType", "bycolumns")));
        assertThat(texts(page.get("items"), "/id")).containsExactly("" + id);
        assertThat(page.at("/items/0/filepath").asText()).isEqualTo(file);
        // Paged records leave paramJson null.
        assertThat(page.at("/items/0/paramJson").isNull()).isTrue();
        String member = newMember(d.p(), null);
        // A newly added member pages the same project and sees a total of zero, so records are
        // listed only for the user who made them.
        assertThat(ok(call(withBody(as(member, post(PATH + "/page").header("X-Project-Id", d.p())), m("query", m()))))
            .get("total").asInt()).isZero();
        assertThat(refusedIn(d.p(), post(PATH + "/page"), m())).isEqualTo("查询条件为空");

        // A finished task reports 100. An unknown task id reports 0 instead of being refused.
        assertThat(okIn(d.p(), get(PATH + "/progress").param("taskId", "" + id), null).asInt()).isEqualTo(100);
        assertThat(okIn(d.p(), get(PATH + "/progress").param("taskId", "" + NO_SUCH_ID), null).asInt()).isZero();
        assertThat(okIn(d.p(), get(PATH + "/check/file").param("filepath", file), null).asBoolean()).isTrue();
        assertThat(okIn(d.p(), get(PATH + "/check/file").param("filepath", file + "x"), null).asBoolean()).isFalse();
        // A path that climbs out with .. is refused, while a well-formed path to a missing file
        // only yields false.
        assertThat(refusedIn(d.p(), get(PATH + "/check/file").param("filepath", "../pom.xml"), null)).isEqualTo("文件路径不合法");

        MockHttpServletResponse response = mvc.perform(in(d.p(), get(PATH + "/file").param("filepath", file))).andReturn().getResponse();
        assertThat(response.getHeader("Content-Disposition")).startsWith("attachment;filename=").endsWith(".xlsx");
        assertThat(sheets(response.getContentAsByteArray()).get("Sheet1")).containsExactly(List.of("ID", "姓名"), List.of(d.v4(), "王五"));
        assertThat(refusedIn(d.p(), get(PATH + "/file").param("filepath", "../../pom.xml"), null)).isEqualTo("文件路径不合法");
        assertThat(refusedIn(d.p(), get(PATH + "/file").param("filepath", file + "x"), null)).isEqualTo("下载的文件不存在");
        assertThat(okIn(d.p(), post(PATH + "/download").param("filepath", file), null).asBoolean()).isTrue();
        // The count is 2 after one fetch of the file and one download call, so both kinds of
        // access are counted.
        assertThat(record(d.p(), id).get("download").asInt()).isEqualTo(2);
        assertThat(okIn(d.p(), post(PATH + "/download").param("filepath", file + "x"), null).asBoolean()).isFalse();

        // Redo adds a new record of the same output type in the created state, and newestRecord
        // picks it up.
        okIn(d.p(), post(PATH + "/redo").param("taskId", "" + id), null);
        int redo = newestRecord(d.p());
        assertThat(record(d.p(), redo).get("taskStatus").asText()).isEqualTo("created");
        assertThat(record(d.p(), redo).get("outputType").asText()).isEqualTo("bycolumns");
        assertThat(refusedIn(d.p(), post(PATH + "/redo").param("taskId", "" + NO_SUCH_ID), null)).isEqualTo("导出记录不存在");
        // a running task removed is canceled for its handler to stop
        jdbc.update("update research_output_task_record set task_status = 'process' where id = ?", redo);
        okIn(d.p(), delete(PATH).param("id", "" + redo), null);
        assertThat(jdbc.queryForObject("select task_status from research_output_task_record where id = ?", String.class, redo))
            .isEqualTo("canceled");
        okIn(d.p(), delete(PATH).param("id", "" + id), null);
        assertThat(okIn(d.p(), post(PATH + "/page"), m("query", m())).get("total").asInt()).isZero();
        // Deleting an unknown id is not refused; the response echoes the id back.
        assertThat(okIn(d.p(), delete(PATH).param("id", "" + NO_SUCH_ID), null).asInt()).isEqualTo(NO_SUCH_ID);
    }
}
