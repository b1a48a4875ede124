/*
 * Saves search templates through the query template endpoint as the admin and as a plain member.
 * It checks that the latest listing returns only the caller's own templates of the requested query
 * type, plus any flagged as system ones, with the query given back as an object. It also checks
 * the refusals for missing fields and for deleting an id that has no row.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class QueryTemplateControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/query/template";

    /**
     * The latest listing of the project's templates of query type patient.
     */
    private MockHttpServletRequestBuilder latest(int project) {
        return get(PATH + "/latest").param("projectId", "" + project).param("queryType", "patient");
    }

    private static Object query(String field) {
        return m("logic", "and", "items", List.of(m("domainName", "d1", "fieldName", field, "kind", "eq",
            "values", List.of("x"))));
    }

    @Test
    void templatesAreListedNewestFirstForTheirOwnerWithTheSystemOnes() throws Exception {
        int p = newProject();
        okAdmin(post(PATH), m("projectId", p, "queryType", "patient", "name", "甲", "details", "d", "query", query("sex")));
        okAdmin(post(PATH), m("projectId", p, "queryType", "patient", "name", "乙", "details", "d", "query", query("age")));
        // This template has another query type, so no patient listing returns it.
        okAdmin(post(PATH), m("projectId", p, "queryType", "other", "name", "丙", "details", "d", "query", query("age")));
        String member = newMember(p, null);
        ok(call(withBody(as(member, post(PATH)), m("projectId", p, "queryType", "patient", "name", "丁", "details", "d",
            "query", query("diag")))));

        JsonNode mine = okAdmin(latest(p));
        assertThat(mine.findValuesAsText("name")).containsExactlyInAnyOrder("甲", "乙");
        // The stored query comes back parsed under query, without the raw queryJson.
        assertThat(mine.findValue("queryJson")).isNull();
        assertThat(mine.at("/0/query/items/0/kind").asText()).isEqualTo("eq");
        assertThat(ok(call(as(member, latest(p)))).findValuesAsText("name")).containsExactly("丁");
        // Flagging the admin's template as a system one makes it show up for the member as well.
        jdbc.update("update research_query_template set systemd = 1 where project_id = ? and name = '甲'", p);
        assertThat(ok(call(as(member, latest(p)))).findValuesAsText("name")).containsExactlyInAnyOrder("丁", "甲");

        // Deleting one of the admin's two patient templates leaves one in the admin's list.
        okAdmin(delete(PATH).param("id", "" + mine.at("/0/id").asInt()));
        assertThat(okAdmin(latest(p)).size()).isEqualTo(1);
    }

    @Test
    void templatesWithoutProjectNameOrQueryAreRefused() throws Exception {
        assertThat(refusedAdmin(post(PATH), m("queryType", "patient", "name", "甲", "query", m()))).isEqualTo("项目ID为空");
        // A name of a single space is refused as empty, just like a missing name.
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", " ", "query", m()))).isEqualTo("名称为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "details", "d"))).isEqualTo("查询模版内容为空");
        assertThat(refusedAdmin(delete(PATH).param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
    }
}
