/*
 * Covers study configs, each holding a baseline and visit points built from groups of field sets.
 * The tests create configs, page them by enabled flag and name, read, enable, update and delete
 * them, and check that bad definitions are refused. GROUP is one mapped group reused across the
 * configs.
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

class PatientStudyConfigControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/study/config";
    /**
     * GROUP has a single MAPPING field set, so placing it twice in one baseline gives a repeated
     * module name.
     */
    private static final Map<String, Object> GROUP = m("name", "g1", "fieldSets", List.of(m("fetchType", "MAPPING",
        "domainName", "d1", "fields", List.of(m("fieldName", "name", "fieldLabel", "姓名")))));

    @Test
    void studyGroupsAreValidatedEnabledAndListed() throws Exception {
        int p = newProject();
        okAdmin(post(PATH), m("projectId", p, "name", "甲", "description", "说明", "enabled", 1, "config", m(
            "baseline", m("eventId", 1, "groups", List.of(GROUP)),
            "visitPoints", List.of(m("name", "V1", "daysLeft", 7, "daysRight", 14, "groups", List.of(GROUP))))));
        // The second config omits enabled, and the page later shows it as 0.
        okAdmin(post(PATH), m("projectId", p, "name", "乙", "description", "说明", "config", m("baseline", m("groups", List.of(GROUP)))));
        var enabled = okAdmin(post(PATH + "/page"), m("query", m("projectId", p, "enabled", 1)));
        assertThat(enabled.findValuesAsText("name")).containsExactly("甲");
        var detail = okAdmin(get(PATH + "/" + enabled.at("/items/0/id").asInt()));
        // The baseline was given no name, so the detail read returns a default one.
        assertThat(detail.at("/config/baseline/name").asText()).isEqualTo("基线");
        assertThat(detail.at("/config/visitPoints/0/daysRight").asInt()).isEqualTo(14);

        var page = okAdmin(post(PATH + "/page"), m("query", m("projectId", p, "name", "乙")));
        int b = page.at("/items/0/id").asInt();
        assertThat(page.at("/items/0/enabled").asInt()).isZero();
        // Enabling the second config through /enable raises the enabled count to 2.
        okAdmin(put(PATH + "/enable"), m("id", b, "enabled", 1));
        assertThat(okAdmin(post(PATH + "/page"), m("query", m("projectId", p, "enabled", 1))).get("total").asInt()).isEqualTo(2);
        okAdmin(put(PATH), m("id", b, "projectId", p, "name", "乙", "description", "新说明",
            "config", m("baseline", m("name", "入组", "groups", List.of(GROUP)))));
        // An explicit baseline name replaces the default.
        assertThat(okAdmin(get(PATH + "/" + b)).at("/config/baseline/name").asText()).isEqualTo("入组");
        okAdmin(delete(PATH).param("id", "" + b));
        assertThat(okAdmin(post(PATH + "/page"), m("query", m("projectId", p))).findValuesAsText("name")).containsExactly("甲");
    }

    @Test
    void groupsWithoutBaselineOrWithRepeatedModulesAreRefused() throws Exception {
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "description", "d", "config",
            m("baseline", m("groups", List.of(GROUP, GROUP)))))).isEqualTo("基线: 模块名存在重复");
        // A baseline whose group list is empty, with no visit points, is refused.
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "description", "d", "config",
            m("baseline", m("groups", List.of()))))).isEqualTo("基线或访视点至少包含一个分组模块");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "description", "d", "config", m())))
            .isEqualTo("基线定义未配置");
        // This request also lacks a baseline, yet it is refused for the missing description, so
        // the description is checked first.
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "config", m()))).isEqualTo("说明为空");
        assertThat(refusedAdmin(put(PATH + "/enable"), m("id", 1))).isEqualTo("状态值为空");
        // An unknown id is refused with the same message the output config endpoint uses.
        assertThat(refusedAdmin(get(PATH + "/" + NO_SUCH_ID))).isEqualTo("导出配置对象不存在");
    }
}
