/*
 * Covers custom output configs as the admin user. An output's config is a list of field sets, and
 * each set's fetchType decides what it must contain. The first test creates two outputs, then
 * lists, reads, updates and deletes them, and checks that a member without outputs sees none. The
 * second test checks the refusal for each missing part of a field set.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.List;

import org.junit.jupiter.api.Test;

class CustomOutputConfigControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/custom/output";

    /**
     * Wraps the given field sets in the config object that every create and update sends.
     */
    private static Object config(Object... fieldSets) {
        return m("fieldSets", List.of(fieldSets));
    }

    @Test
    void customOutputsAreValidatedAndListedForTheirOwner() throws Exception {
        int p = newProject();
        // A CONST set needs a name and a fixed value. A MAPPING set needs a domain and its field
        // table.
        int o1 = okAdmin(post(PATH), m("projectId", p, "eventId", 1, "name", "甲", "config", config(
            m("fetchType", "CONST", "name", "来源", "fixedVal", "h"),
            m("fetchType", "MAPPING", "domainName", "d1", "fields", List.of(m("fieldName", "name", "fieldLabel", "姓名")))))).asInt();
        // An empty fixedVal is accepted; only the CONST set's name is required.
        int o2 = okAdmin(post(PATH), m("projectId", p, "eventId", 1, "name", "乙",
            "config", config(m("fetchType", "CONST", "name", "批次", "fixedVal", "")))).asInt();
        var page = okAdmin(post(PATH + "/page"), m("query", m("projectId", p)));
        assertThat(page.findValuesAsText("name")).containsExactlyInAnyOrder("甲", "乙");
        // Page items leave out the parsed config, which the detail endpoint returns.
        assertThat(page.findValues("config")).allMatch(v -> v.isNull());
        // without a project parameter the request's project is listed
        assertThat(okAdmin(get(PATH + "/all").header("X-Project-Id", p)).size()).isEqualTo(2);
        // A member with no hospital sees none of the admin's outputs, because the list only holds
        // the caller's own outputs.
        String member = newMember(p, null);
        assertThat(ok(call(as(member, get(PATH + "/all").param("projectId", "" + p)))).size()).isZero();
        var detail = okAdmin(get(PATH + "/detail").param("id", "" + o1));
        assertThat(detail.at("/config/fieldSets/1/fields/0/fieldName").asText()).isEqualTo("name");

        // This update sends no projectId or eventId. It is refused for the missing event id, and
        // adding eventId alone is enough to pass.
        var changed = m("id", o2, "name", "乙改", "config", config(m("fetchType", "CONST", "name", "批次", "fixedVal", "B")));
        assertThat(refusedAdmin(put(PATH), changed)).isEqualTo("项目事件ID为空");
        changed.put("eventId", 2);
        okAdmin(put(PATH), changed);
        assertThat(okAdmin(get(PATH + "/detail").param("id", "" + o2)).at("/config/fieldSets/0/fixedVal").asText())
            .isEqualTo("B");
        // After deleting o2, only the first output remains in the project.
        okAdmin(delete(PATH).param("id", "" + o2));
        assertThat(okAdmin(get(PATH + "/all").param("projectId", "" + p)).findValuesAsText("name")).containsExactly("甲");
    }

    @Test
    void fieldSetsMissingWhatTheirTypeNeedsAreRefused() throws Exception {
        // Each create lacks one thing: any field set; a fetchType; MAPPING's field table; STATIC's
        // rule; CONST's name; and finally the whole config.
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "config", config()))).isEqualTo("至少有一个字段或字段组的配置");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "config", config(m("name", "x")))))
            .isEqualTo("字段类型不存在");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "config",
            config(m("fetchType", "MAPPING", "domainName", "d1"))))).isEqualTo("映射类型：字段表为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "config",
            config(m("fetchType", "STATIC", "domainName", "d1"))))).isEqualTo("统计类型：规则为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "config",
            config(m("fetchType", "CONST", "fixedVal", "x"))))).isEqualTo("固定值类型：字段名称为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲"))).isEqualTo("字段配置为空");
    }
}
