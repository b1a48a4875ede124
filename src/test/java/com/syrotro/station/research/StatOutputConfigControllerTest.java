/*
 * Exercises the stat-output config endpoints under /api/research/stat/output in one ordered pass:
 * two outputs are created in a new project, then paged, linked to and unlinked from the admin
 * user, updated, read in detail and one is deleted. Each assertion reads the state left by the
 * calls before it, so the steps can't be reordered. The second test checks that a missing script,
 * sheet or id, or an unknown id, is refused with its own message.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class StatOutputConfigControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/stat/output";

    /**
     * Builds a POST to the link or unlink sub-path, always naming ADMIN as the user, so both
     * directions send the same parameters.
     */
    private static MockHttpServletRequestBuilder link(String op, int project, int config) {
        return post(PATH + "/" + op).param("projectId", "" + project).param("configId", "" + config).param("userId", ADMIN);
    }

    @Test
    void statOutputsAreLinkedToUsersAndListedForThem() throws Exception {
        int p = newProject();
        int s1 = okAdmin(post(PATH), m("projectId", p, "eventId", 1, "name", "甲", "configJson", "{}", "scriptBody", "1")).asInt();
        int s2 = okAdmin(post(PATH), m("projectId", p, "eventId", 1, "name", "乙", "configJson", "{}", "scriptBody", "2")).asInt();
        var page = okAdmin(post(PATH + "/page"), m("query", m("projectId", p)));
        assertThat(page.findValuesAsText("name")).containsExactlyInAnyOrder("甲", "乙");
        // The page rows leave scriptBody out; the body is only checked later, through /detail.
        assertThat(page.findValues("scriptBody")).allMatch(v -> v.isNull());
        // Before any link, /all is empty for the project, so it lists only outputs linked to a
        // user, not every output created.
        assertThat(okAdmin(get(PATH + "/all").param("projectId", "" + p)).size()).isZero();

        okAdmin(link("link", p, s1));
        // Linking the same pair twice still leaves exactly one ADMIN row in /linked, so a repeated
        // link adds no duplicate.
        okAdmin(link("link", p, s1));
        var linked = okAdmin(get(PATH + "/linked").param("configId", "" + s1));
        assertThat(linked.findValuesAsText("userId")).containsExactly(ADMIN);
        assertThat(linked.at("/0/realName").asText()).isEqualTo("系统管理员");
        assertThat(okAdmin(get(PATH + "/all").param("projectId", "" + p)).findValuesAsText("name")).containsExactly("甲");

        okAdmin(put(PATH), m("id", s1, "projectId", p, "eventId", 1, "name", "甲改", "configJson", "{}", "scriptBody", "3"));
        assertThat(okAdmin(get(PATH + "/detail").param("id", "" + s1)).get("scriptBody").asText()).isEqualTo("3");
        okAdmin(link("unlink", p, s1));
        okAdmin(link("unlink", p, s1));
        assertThat(okAdmin(get(PATH + "/linked").param("configId", "" + s1)).size()).isZero();
        okAdmin(delete(PATH).param("id", "" + s2));
        // Only the renamed s1 remains, because s2 was deleted.
        assertThat(okAdmin(post(PATH + "/page"), m("query", m("projectId", p))).findValuesAsText("name"))
            .containsExactly("甲改");
    }

    @Test
    void outputsWithoutScriptOrSheetAndUnknownIdsAreRefused() throws Exception {
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "eventId", 1, "name", "甲", "configJson", "{}")))
            .isEqualTo("统计脚本为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "eventId", 1, "name", "甲", "scriptBody", "1")))
            .isEqualTo("excel配置为空");
        assertThat(refusedAdmin(put(PATH), m("projectId", 1, "eventId", 1, "configJson", "{}", "scriptBody", "1")))
            .isEqualTo("记录ID为空");
        // Unknown ids are refused with a message, both on detail and on delete, rather than
        // answered with an empty result.
        assertThat(refusedAdmin(get(PATH + "/detail").param("id", "" + NO_SUCH_ID))).isEqualTo("配置不存在");
        assertThat(refusedAdmin(delete(PATH).param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
    }
}
