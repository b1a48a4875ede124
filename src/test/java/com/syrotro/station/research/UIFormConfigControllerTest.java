/*
 * Tests the UI form config endpoints. A POST upserts one form per scope of project, event, form
 * type and optional hospital, and /find returns the hospital's own form or falls back to the form
 * without a hospital. Forms are also paged, read by id, deleted and listed in the UI_FORM_ALL
 * dictionary. The refusal test shows that event and form type are required on save, and a project
 * on /find.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.jupiter.api.Test;

class UIFormConfigControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/uiform";

    @Test
    void formsAreUpsertedPerScopeFoundWithFallbackAndServedAsADictionary() throws Exception {
        int p = newProject();
        // This base form has no hospitalId; the next POST scopes the same project, event and type
        // to hospital 5, so the two forms are separate rows.
        int base = okAdmin(post(PATH), m("projectId", p, "eventId", 1, "formType", "search", "formName", "基础" + uid,
            "configJson", "{\"v\":1}", "userId", ADMIN)).asInt();
        int hospital = okAdmin(post(PATH), m("projectId", p, "eventId", 1, "formType", "search", "hospitalId", 5,
            "formName", "院区" + uid, "configJson", "{\"v\":2}", "userId", ADMIN)).asInt();
        // the same scope again updates the stored form
        assertThat(okAdmin(post(PATH), m("projectId", p, "eventId", 1, "formType", "search", "configJson", "{\"v\":3}",
            "userId", ADMIN)).asInt()).isEqualTo(base);

        var found = okAdmin(post(PATH + "/find"), m("projectId", p, "eventId", 1, "formType", "search", "hospitalId", 5));
        // With hospital 5 asked for, its own form wins over the base one.
        assertThat(found.get("id").asInt()).isEqualTo(hospital);
        // a hospital without its own form falls back to the base form
        found = okAdmin(post(PATH + "/find"), m("projectId", p, "eventId", 1, "formType", "search", "hospitalId", 7));
        assertThat(found.get("id").asInt()).isEqualTo(base);
        // The fallback carries the configJson of the third POST, so the upsert replaced the stored
        // value in the same row.
        assertThat(found.get("configJson").asText()).isEqualTo("{\"v\":3}");
        assertThat(found.get("modifyUser").asText()).isEqualTo(ADMIN);
        // An event with no form and no fallback gives null rather than a refusal.
        assertThat(okAdmin(post(PATH + "/find"), m("projectId", p, "eventId", 2, "formType", "search")).isNull()).isTrue();

        var page = okAdmin(post(PATH + "/page"), m("query", m("projectId", p)));
        // The total is 2, not 3, because the third POST updated the base form instead of adding a
        // row.
        assertThat(page.get("total").asInt()).isEqualTo(2);
        assertThat(okAdmin(get(PATH).param("id", "" + hospital)).get("formName").asText()).isEqualTo("院区" + uid);
        // The dictionary takes the project through its label parameter and lists value and label
        // pairs, here in the order the forms were created.
        var dic = okAdmin(get("/api/meta/data/dic").param("code", "UI_FORM_ALL").param("label", "" + p));
        assertThat(dic.findValuesAsText("value")).containsExactly("" + base, "" + hospital);
        assertThat(dic.findValuesAsText("label")).containsExactly("基础" + uid, "院区" + uid);

        okAdmin(delete(PATH).param("id", "" + hospital));
        assertThat(okAdmin(post(PATH + "/page"), m("query", m("projectId", p))).findValuesAsText("id"))
            .containsExactly("" + base);
        // the form is stored under the signed-in user, whatever user the body names
        int other = okAdmin(post(PATH), m("projectId", p, "eventId", 3, "formType", "search", "configJson", "{}",
            "userId", "someone")).asInt();
        assertThat(okAdmin(get(PATH).param("id", "" + other)).get("createUser").asText()).isEqualTo(ADMIN);
    }

    @Test
    void formsWithoutEventOrTypeAreRefused() throws Exception {
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "formType", "search", "configJson", "{}")))
            .isEqualTo("项目事件ID为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "eventId", 1, "configJson", "{}"))).isEqualTo("表单类型为空");
        // /find is refused without a project id even when event and type are given.
        assertThat(refusedAdmin(post(PATH + "/find"), m("eventId", 1, "formType", "search"))).isEqualTo("项目ID为空");
    }
}
