/*
 * Checks output templates of a research project. Templates are created, fetched as the latest for
 * a project and optionally an event, paged by name for their owner only, updated and deleted.
 * Creates that miss a project or a definition, or that name an unreleased project, are refused,
 * and so are updates without an id.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.List;

import org.junit.jupiter.api.Test;

class OutputTemplateControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/output/template";

    @Test
    void templatesTakeTheMainEventByDefaultAndAreListedForTheirOwner() throws Exception {
        ResearchProject rp = newResearchProject();
        // This template gives no eventId and no name. The latest lookup for the project's main
        // event returns it under the default name, so both defaults are filled in on create.
        int t1 = okAdmin(post(PATH), m("projectId", rp.id(), "template", m("fields", m("visit", List.of("diag")),
            "columns", List.of(m("domainName", "pat", "fieldName", "name")), "sensitive", false))).asInt();
        int t2 = okAdmin(post(PATH), m("projectId", rp.id(), "eventId", 77, "name", "乙" + uid,
            "template", m("eventIds", List.of(77)))).asInt();
        // Filtering by the main event returns only t1, because t2 was made for event 77. Without
        // the event filter both templates come back.
        var latest = okAdmin(get(PATH + "/latest").param("projectId", "" + rp.id()).param("eventId", "" + rp.eventId()));
        assertThat(latest.findValuesAsText("id")).containsExactly("" + t1);
        assertThat(latest.at("/0/name").asText()).isEqualTo("自定义模版");
        assertThat(latest.at("/0/template/columns/0/fieldName").asText()).isEqualTo("name");
        assertThat(latest.at("/0/template/sensitive").asBoolean()).isFalse();
        assertThat(okAdmin(get(PATH + "/latest").param("projectId", "" + rp.id())).size()).isEqualTo(2);
        assertThat(okAdmin(post(PATH + "/page"), m("query", m("name", "乙" + uid))).findValuesAsText("id"))
            .containsExactly("" + t2);
        String member = newMember(rp.id(), null);
        // A new member paging by the same name sees a total of zero.
        assertThat(ok(call(withBody(as(member, post(PATH + "/page")), m("query", m("name", "乙" + uid)))))
            .get("total").asInt()).isZero();

        // Pointing t2's eventIds at the main event makes it appear in that event's latest list
        // beside t1.
        okAdmin(put(PATH), m("id", t2, "projectId", rp.id(), "name", "乙" + uid, "template", m("eventIds", List.of(rp.eventId()))));
        assertThat(okAdmin(get(PATH + "/latest").param("projectId", "" + rp.id()).param("eventId", "" + rp.eventId()))
            .findValuesAsText("id")).containsExactlyInAnyOrder("" + t1, "" + t2);
        okAdmin(delete(PATH).param("id", "" + t2));
        assertThat(jdbc.queryForObject("select count(*) from research_output_template where id = ?", Integer.class, t2)).isZero();
        // Deleting the already removed id again still passes through okAdmin, so a repeated delete
        // is not an error.
        okAdmin(delete(PATH).param("id", "" + t2));
    }

    @Test
    void templatesWithoutProjectOrDefinitionAreRefused() throws Exception {
        assertThat(refusedAdmin(post(PATH), m("eventId", 1, "template", m()))).isEqualTo("项目ID为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "eventId", 1))).isEqualTo("模版定义为空");
        int unreleased = newProject();
        // A project made by newProject is unreleased, and the refusal embeds its id between #
        // marks.
        assertThat(refusedAdmin(post(PATH), m("projectId", unreleased, "template", m()))).isEqualTo("项目#" + unreleased + "#未发布");
        assertThat(refusedAdmin(put(PATH), m("projectId", 1, "eventId", 1, "template", m()))).isEqualTo("记录ID为空");
    }
}
