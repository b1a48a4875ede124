/*
 * Tests the field extension property endpoints: create, list with an optional extProp filter,
 * lookup by prop, update and delete, together with the validation messages they return. A lookup
 * by prop must reflect an update at once, yet a change written straight into the table is not seen
 * until the startup runner clears the caches. That shows `byprop` serves cached results, and that
 * the API's own writes clear that cache.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.DefaultApplicationArguments;

class FieldExtInfoControllerTest extends ResearchTestSupport {
    /**
     * The base path of the endpoint; create is POST, update is PUT and delete is DELETE on this
     * same path.
     */
    private static final String PATH = "/api/research/field/extprop";

    /**
     * The startup runner bean, run by hand in a test to show that it empties the ext-prop cache.
     */
    @Autowired
    private ClearResearchCachesAfterRun clearCaches;

    /**
     * Fetches the ext props of one kind in one project through the `byprop` lookup, the read that
     * is served from cache.
     */
    private JsonNode byProp(int project, String prop) throws Exception {
        return okAdmin(get(PATH + "/byprop").param("projectId", "" + project).param("prop", prop));
    }

    @Test
    void extPropsAreListedAndServedFromACacheClearedOnEveryChange() throws Exception {
        int p = newProject();
        // Two props are created on different events (0 and 1) and of different kinds, so that the
        // `list` filter and `byprop` can each be told apart.
        okAdmin(post(PATH), m("projectId", p, "eventId", 0, "domainName", "d1", "fieldName", "f1", "label", "F1",
            "extProp", "sensitive", "extJson", "{\"code\":\"name\"}"));
        okAdmin(post(PATH), m("projectId", p, "eventId", 1, "domainName", "d1", "fieldName", "f2", "label", "F2",
            "extProp", "excludehosp"));
        var list = okAdmin(post(PATH + "/list"), m("projectId", p));
        assertThat(list.findValuesAsText("fieldName")).containsExactlyInAnyOrder("f1", "f2");
        // Filtering the list by extProp leaves only f2, the "excludehosp" entry.
        assertThat(okAdmin(post(PATH + "/list"), m("projectId", p, "extProp", "excludehosp")).findValuesAsText("fieldName"))
            .containsExactly("f2");
        var sensitive = byProp(p, "sensitive");
        assertThat(sensitive.findValuesAsText("label")).containsExactly("F1");
        // No hospitalId was sent on create, and the record comes back with 0.
        assertThat(sensitive.at("/0/hospitalId").asInt()).isZero();

        int id = sensitive.at("/0/id").asInt();
        // The update goes through the API, so the next `byprop` call already returns the new label
        // and does not return a cached one.
        okAdmin(put(PATH), m("id", id, "projectId", p, "eventId", 0, "domainName", "d1", "fieldName", "f1",
            "label", "F1改", "extProp", "sensitive"));
        assertThat(byProp(p, "sensitive").findValuesAsText("label")).containsExactly("F1改");
        okAdmin(delete(PATH).param("id", "" + id));
        assertThat(okAdmin(post(PATH + "/list"), m("projectId", p)).findValuesAsText("fieldName")).containsExactly("f2");
    }

    @Test
    void theStartRunnerClearsTheCachedExtProps() throws Exception {
        int p = newProject();
        okAdmin(post(PATH), m("projectId", p, "eventId", 0, "domainName", "d1", "fieldName", "f1", "label", "旧",
            "extProp", "unexport"));
        assertThat(byProp(p, "unexport").findValuesAsText("label")).containsExactly("旧");
        // Changes the row behind the API's back; the cached "旧" is still served until the runner
        // clears the cache.
        jdbc.update("update research_field_ext_info set label = '新' where project_id = ?", p);
        assertThat(byProp(p, "unexport").findValuesAsText("label")).containsExactly("旧");
        clearCaches.run(new DefaultApplicationArguments());
        assertThat(byProp(p, "unexport").findValuesAsText("label")).containsExactly("新");
    }

    @Test
    void incompleteExtPropsAndUnknownIdsAreRefused() throws Exception {
        // Missing extProp, missing fieldName, an update without an id, and deleting an id that
        // does not exist are each refused with their own message.
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "eventId", 0, "domainName", "d1", "fieldName", "f1",
            "label", "F1"))).isEqualTo("扩展属性为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "eventId", 0, "domainName", "d1", "label", "F1",
            "extProp", "sensitive"))).isEqualTo("字段名为空");
        assertThat(refusedAdmin(put(PATH), m("projectId", 1, "eventId", 0, "domainName", "d1", "fieldName", "f1",
            "label", "F1", "extProp", "sensitive"))).isEqualTo("记录ID为空");
        assertThat(refusedAdmin(delete(PATH).param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
    }
}
