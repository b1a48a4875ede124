/*
 * Exercises domain form configs as the admin user. A form belongs to a project and event, has a
 * form type and a domain, and stores a parsed layout of form info and fields. The first test
 * creates a main form and a sub form, then lists them by event and by type, reads, updates, pages
 * and deletes them. The second test checks the refusal messages for a blank name, a missing layout
 * or id, and unknown ids.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.List;

import org.junit.jupiter.api.Test;

class DomainFormConfigControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/domainform/config";

    @Test
    void domainFormsAreKeptWithTheirParsedLayout() throws Exception {
        int p = newProject();
        // The main form has form info and one required field. The sub form names its child forms
        // and has an empty field list, which is still a valid layout.
        okAdmin(post(PATH), m("projectId", p, "eventId", 1, "name", "主表" + uid, "formType", "main", "domainName", "d1",
            "config", m("formInfo", m("width", 800), "formFields", List.of(m("mainKey", "d1.f1", "label", "F1", "required", 1)))));
        okAdmin(post(PATH), m("projectId", p, "eventId", 1, "name", "子表" + uid, "formType", "sub", "domainName", "d2",
            "childForms", "a,b", "config", m("formFields", List.of())));

        var all = okAdmin(get(PATH + "/all").param("projectId", "" + p).param("eventId", "1"));
        assertThat(all.findValuesAsText("name")).containsExactlyInAnyOrder("主表" + uid, "子表" + uid);
        // The all view omits the raw configJson column.
        assertThat(all.findValues("configJson")).allMatch(v -> v.isNull());
        // Filtering by the ft form type returns only the main form, with its parsed layout.
        var main = okAdmin(get(PATH + "/bytype").param("projectId", "" + p).param("eventId", "1").param("ft", "main"));
        assertThat(main.size()).isEqualTo(1);
        assertThat(main.at("/0/config/formFields/0/mainKey").asText()).isEqualTo("d1.f1");
        int id = main.at("/0/id").asInt();
        assertThat(okAdmin(get(PATH + "/" + id)).at("/config/formInfo/width").asInt()).isEqualTo(800);

        // The update sends a whole new config, which replaces the stored layout along with the
        // name.
        okAdmin(put(PATH), m("id", id, "projectId", p, "eventId", 1, "name", "主表改" + uid,
            "config", m("formInfo", m("width", 900), "formFields", List.of())));
        var detail = okAdmin(get(PATH + "/" + id));
        assertThat(detail.get("name").asText()).isEqualTo("主表改" + uid);
        assertThat(detail.at("/config/formInfo/width").asInt()).isEqualTo(900);
        // The update stamps the calling admin as modifyUser.
        assertThat(detail.get("modifyUser").asText()).isEqualTo(ADMIN);
        // The name filter matches a prefix, so it finds the sub form by the bare prefix alone.
        var page = okAdmin(post(PATH + "/page"), m("query", m("projectId", p, "name", "子表")));
        assertThat(page.findValuesAsText("name")).containsExactly("子表" + uid);

        // Deleting the sub form leaves one form in the event.
        okAdmin(delete(PATH).param("id", "" + page.at("/items/0/id").asInt()));
        assertThat(okAdmin(get(PATH + "/all").param("projectId", "" + p).param("eventId", "1")).size()).isEqualTo(1);
    }

    @Test
    void formsWithoutNameOrLayoutAndUnknownIdsAreRefused() throws Exception {
        // A name made only of a space is refused as empty, so names are checked after trimming.
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "eventId", 1, "name", " ", "config", m())))
            .isEqualTo("表单名称为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "eventId", 1, "name", "表" + uid))).isEqualTo("配置对象为空");
        // An update without an id is refused before the record is looked up.
        assertThat(refusedAdmin(put(PATH), m("projectId", 1, "eventId", 1, "name", "表", "config", m())))
            .isEqualTo("记录ID为空");
        assertThat(refusedAdmin(get(PATH + "/" + NO_SUCH_ID))).isEqualTo("配置对象不存在");
        // Deleting an unknown id is refused rather than reported as done.
        assertThat(refusedAdmin(delete(PATH).param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
    }
}
