/*
 * Exercises the output-config endpoints as an administrator. A config with an excel template is
 * created, listed, paged, read back, updated and deleted, and requests missing a template, a name
 * or an id are expected to be refused with a fixed message. The first test must run in this order
 * because each step reads the id or rows left by the step before it.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.List;

import org.junit.jupiter.api.Test;

class OutputConfigControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/output/config";

    @Test
    void outputConfigsAreKeptWithTheirParsedTemplate() throws Exception {
        int p = newProject();
        // The first config names a domain and a sheet but gives the sheet no direction. The detail
        // read below expects horizontal for it, so the template comes back with that default
        // filled in.
        okAdmin(post(PATH), m("projectId", p, "eventId", 1, "name", "甲", "configType", "excel", "config", m(
            "domains", List.of(m("domainName", "d1", "docLimit", 5, "extractWay", "firstAndLast", "fields", List.of("a"))),
            "sheets", List.of(m("name", "S1", "domainNames", List.of("d1"))))));
        okAdmin(post(PATH), m("projectId", p, "eventId", 1, "name", "乙", "configType", "excel", "config", m()));
        var all = okAdmin(get(PATH + "/all").param("projectId", "" + p));
        assertThat(all.findValuesAsText("name")).containsExactlyInAnyOrder("甲", "乙");
        // The list rows carry a null configJson, so the template is only seen through the detail
        // endpoint.
        assertThat(all.findValues("configJson")).allMatch(v -> v.isNull());
        var page = okAdmin(post(PATH + "/page"), m("query", m("projectId", p, "name", "甲")));
        int id = page.at("/items/0/id").asInt();
        var detail = okAdmin(get(PATH + "/" + id));
        assertThat(detail.at("/config/sheets/0/direction").asText()).isEqualTo("horizontal");
        assertThat(detail.at("/config/domains/0/docLimit").asInt()).isEqualTo(5);
        // useScope comes back as 1 even though neither create request set it.
        assertThat(detail.get("useScope").asInt()).isEqualTo(1);

        // The update sends one sheet with an explicit vertical direction, which must replace the
        // horizontal default.
        okAdmin(put(PATH), m("id", id, "projectId", p, "name", "甲改", "config",
            m("sheets", List.of(m("name", "S2", "direction", "vertical")))));
        assertThat(okAdmin(get(PATH + "/" + id)).at("/config/sheets/0/direction").asText()).isEqualTo("vertical");
        okAdmin(delete(PATH).param("id", "" + id));
        assertThat(okAdmin(get(PATH + "/all").param("projectId", "" + p)).findValuesAsText("name")).containsExactly("乙");
    }

    @Test
    void configsWithoutNameOrTemplateAndUnknownIdsAreRefused() throws Exception {
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "configType", "excel"))).isEqualTo("导出配置对象为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "configType", "excel", "config", m()))).isEqualTo("配置名称为空");
        assertThat(refusedAdmin(put(PATH), m("projectId", 1, "name", "甲", "config", m()))).isEqualTo("记录ID为空");
        assertThat(refusedAdmin(get(PATH + "/" + NO_SUCH_ID))).isEqualTo("导出配置对象不存在");
        // Deleting an id that does not exist is refused rather than silently ignored.
        assertThat(refusedAdmin(delete(PATH).param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
    }
}
