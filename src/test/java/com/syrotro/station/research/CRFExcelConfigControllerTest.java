/*
 * Exercises the CRF Excel config endpoints as the admin user. One test creates two configs in a
 * fresh project, then pages, reads, updates and deletes them. The other checks the refusal message
 * for each missing part and for unknown ids. newProject gives the first test its own project, so
 * page totals count only its rows, and uid keeps names apart across runs.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CRFExcelConfigControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/crfexcel/config";
    /**
     * SHEET is a minimal layout that passes validation: one head row and one column. Every other
     * config setting is left to the server's defaults.
     */
    private static final Map<String, Object> SHEET = m("headRows", 1, "columns",
        List.of(m("mainKey", "name", "dataType", "KEYWORD", "label", "姓名", "width", 3000)));

    @Test
    void crfConfigsAreKeptWithTheirParsedSheetLayout() throws Exception {
        int p = newProject();
        okAdmin(post(PATH), m("projectId", p, "eventId", 1, "name", "甲" + uid, "remark", "r", "config", SHEET));
        okAdmin(post(PATH), m("projectId", p, "eventId", 2, "name", "乙" + uid, "config", SHEET));
        var page = okAdmin(post(PATH + "/page"), m("query", m("projectId", p)));
        assertThat(page.findValuesAsText("name")).containsExactlyInAnyOrder("甲" + uid, "乙" + uid);
        // Page items come back without the raw configJson column; the parsed config is only
        // checked on the detail view.
        assertThat(page.findValues("configJson")).allMatch(v -> v.isNull());
        // Any config on the page will do here, since later steps need just one existing id.
        int id = page.at("/items/0/id").asInt();

        var detail = okAdmin(get(PATH + "/" + id));
        assertThat(detail.at("/config/columns/0/mainKey").asText()).isEqualTo("name");
        // The create requests never sent uploadLimit, crfType or scriptId, so 1000, "1" and -1 are
        // the values filled in on save.
        assertThat(detail.at("/config/uploadLimit").asInt()).isEqualTo(1000);
        assertThat(detail.get("crfType").asText()).isEqualTo("1");
        assertThat(detail.get("scriptId").asInt()).isEqualTo(-1);

        // eventId is copied from the detail because the first page item may be either config
        // (event 1 or 2).
        okAdmin(put(PATH), m("id", id, "projectId", p, "eventId", detail.get("eventId").asInt(), "name", "改" + uid,
            "config", m("headRows", 2, "columns", List.of())));
        assertThat(okAdmin(get(PATH + "/" + id)).at("/config/headRows").asInt()).isEqualTo(2);
        // Filtering by the bare prefix finds the renamed config, so the name filter matches part
        // of a name.
        assertThat(okAdmin(post(PATH + "/page"), m("query", m("projectId", p, "name", "改"))).findValuesAsText("name"))
            .containsExactly("改" + uid);
        okAdmin(delete(PATH).param("id", "" + id));
        // Deleting one of the two configs drops the project total from 2 to 1.
        assertThat(okAdmin(post(PATH + "/page"), m("query", m("projectId", p))).get("total").asInt()).isEqualTo(1);
    }

    @Test
    void configsWithoutNameOrSheetAndUnknownIdsAreRefused() throws Exception {
        // Each request leaves out exactly one required part: the create lacks the name, then the
        // config object, and the put lacks the record id.
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "eventId", 1, "config", SHEET))).isEqualTo("名称为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "eventId", 1, "name", "甲"))).isEqualTo("配置对象为空");
        assertThat(refusedAdmin(put(PATH), m("projectId", 1, "eventId", 1, "name", "甲", "config", SHEET)))
            .isEqualTo("记录ID为空");
        assertThat(refusedAdmin(get(PATH + "/" + NO_SUCH_ID))).isEqualTo("配置不存在");
        // Deleting an id with no row is refused rather than reported as done.
        assertThat(refusedAdmin(delete(PATH).param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
    }
}
