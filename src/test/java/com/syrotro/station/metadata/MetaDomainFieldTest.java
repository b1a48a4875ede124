/*
 * Tests the metadata library's domain templates, its field templates and the links that place
 * fields in a domain template, all through the admin calls of the support class. Each test creates
 * rows whose names carry the instance's uid, so searches by uid see only its own rows even though
 * the database persists. A test creates rows, checks the refusals for duplicate, malformed or
 * incomplete input, searches them, updates and deletes them. A deleted row is always refused on a
 * second delete. The field test also checks that a project's use of a field locks its name and
 * data type but not its label.
 */
package com.syrotro.station.metadata;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Domain and field templates of the metadata library, and the fields of a domain template. */
class MetaDomainFieldTest extends MetadataTestSupport {

    /**
     * Looks a domain template up by its exact name and returns its id.
     */
    private int domainId(String name) throws Exception {
        return ok(post("/api/meta/domain/findByName"), Map.of("name", name)).get("id").asInt();
    }

    private int fieldId(String name) throws Exception {
        // Pads the name with blanks on both sides, so every field lookup here also relies on
        // findByName matching the stored name despite surrounding spaces.
        return ok(post("/api/meta/field/findByName"), Map.of("name", " " + name + " ")).get("id").asInt();
    }

    private static List<String> names(JsonNode items) {
        // findValuesAsText gathers every "name" value anywhere in the tree, in document order, so
        // it works on a plain array and on nested rows alike.
        return items.findValuesAsText("name");
    }

    @Test
    void domainTemplates() throws Exception {
        // The features endpoint returns objects whose "value" entries name the domain features.
        assertThat(ok(get("/api/meta/domain/features")).findValuesAsText("value")).contains("HIDDEN");
        String a = "dom_a" + uid;
        String b = "dom_b" + uid;
        ok(post("/api/meta/domain"), Map.of("name", a, "label", "甲" + uid, "dataType", 1));
        ok(post("/api/meta/domain"), Map.of("name", b, "label", "乙" + uid, "dataType", 2));
        // A second create with the name of a is refused with the duplicate-name message, even
        // though label and data type differ.
        assertThat(refused(post("/api/meta/domain"), Map.of("name", a, "label", "x", "dataType", 1)))
            .isEqualTo("同名分组域已存在");
        // four to 63 characters, a letter first, no underscore last
        for (String bad : List.of("abc", "ab_c_", "1abc")) {
            // Worked cases: "abc" has only three characters, "ab_c_" ends with an underscore, and
            // "1abc" starts with a digit; each gets the same naming refusal.
            assertThat(refused(post("/api/meta/domain"), Map.of("name", bad, "label", "x", "dataType", 1)))
                .isEqualTo("分组key命名不符合规范，请按要求重新命名");
        }
        // The label is left out of this body, so the create is refused for the empty label.
        assertThat(refused(post("/api/meta/domain"), Map.of("name", "dom_c" + uid, "dataType", 1)))
            .isEqualTo("分组域中文名为空");

        // the search word matches the name or the label
        JsonNode page = ok(post("/api/meta/domain/page"), Map.of("query", Map.of("name", uid), "pageSize", 5));
        // Both a and b contain uid, so total is 2; total counts every match, not only the rows on
        // the page of five.
        assertThat(page.get("total").asInt()).isEqualTo(2);
        // The search key is "name" but its value is b's label, so this shows a name search also
        // matching labels; only b carries that label.
        assertThat(names(ok(post("/api/meta/domain/list"), Map.of("query", Map.of("name", "乙" + uid)))))
            .containsExactly(b);

        int idA = domainId(a);
        // An update needs the row id along with every other field; here only the label changes.
        ok(put("/api/meta/domain"), Map.of("id", idA, "name", a, "label", "甲改", "dataType", 1));
        assertThat(ok(post("/api/meta/domain/findByName"), Map.of("name", a)).get("label").asText()).isEqualTo("甲改");
        // Renaming a to b's name is refused as a duplicate, and the message differs from the
        // create case.
        assertThat(refused(put("/api/meta/domain"), Map.of("id", idA, "name", b, "label", "x", "dataType", 1)))
            .isEqualTo("同名分组域已存在，请重新命名");
        // Without an id the update is refused before any name check.
        assertThat(refused(put("/api/meta/domain"), Map.of("name", a, "label", "x", "dataType", 1)))
            .isEqualTo("记录ID为空");

        ok(delete("/api/meta/domain").param("id", "" + idA));
        // After deletion, findByName succeeds but returns JSON null as its data.
        assertThat(ok(post("/api/meta/domain/findByName"), Map.of("name", a)).isNull()).isTrue();
        // a removed row is not removed again
        assertThat(refused(delete("/api/meta/domain").param("id", "" + idA))).isEqualTo("数据删除失败");
        // An id that matches no row gets the same refusal as a repeated delete.
        assertThat(refused(delete("/api/meta/domain").param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
    }

    @Test
    void fieldTemplatesAreLockedWhileAProjectUsesThem() throws Exception {
        // The field features include at least SORTABLE and HIDDEN.
        assertThat(ok(get("/api/meta/field/features")).findValuesAsText("value")).contains("SORTABLE", "HIDDEN");
        String f = "fld_" + uid;
        // Field templates take their data type as a name such as TEXT or NUMBER, where domain
        // templates take a number.
        ok(post("/api/meta/field"), Map.of("name", f, "label", "字段" + uid, "dataType", "TEXT"));
        ok(post("/api/meta/field"), Map.of("name", "fld2_" + uid, "label", "二" + uid, "dataType", "NUMBER"));
        assertThat(refused(post("/api/meta/field"), Map.of("name", f, "label", "x", "dataType", "TEXT")))
            .isEqualTo("同名字段已存在，请重新命名字段");
        // "a_" is both too short and ends with an underscore, so field names follow rules like
        // those of domain names.
        assertThat(refused(post("/api/meta/field"), Map.of("name", "a_", "label", "x", "dataType", "TEXT")))
            .isEqualTo("字段key命名不符合规则,请重新命名");
        // No dataType in the body, so the create is refused.
        assertThat(refused(post("/api/meta/field"), Map.of("name", "fld3_" + uid, "label", "x")))
            .isEqualTo("字段数据类型为空");
        assertThat(ok(post("/api/meta/field/page"), Map.of("query", Map.of("name", uid))).get("total").asInt())
            .isEqualTo(2);
        // label and name together: either matches
        assertThat(names(ok(post("/api/meta/field/list"), Map.of("query", Map.of("label", "二" + uid, "name", f)))))
            .containsExactlyInAnyOrder(f, "fld2_" + uid);

        int id = fieldId(f);
        // While no project uses the field, its name and data type may both change; the next call
        // restores them so the project below links f as TEXT.
        ok(put("/api/meta/field"), Map.of("id", id, "name", f + "x", "label", "改名", "dataType", "KEYWORD"));
        ok(put("/api/meta/field"), Map.of("id", id, "name", f, "label", "改回", "dataType", "TEXT"));

        // The project's patient domain gets a field named f, which links it to the template of
        // that name.
        int projectId = newProject();
        domain(projectId, "patient", "患者", 1, 1);
        field(projectId, "patient", f, "TEXT", 1);
        // The linked endpoint lists the template fields in use by some project, found here by
        // name.
        assertThat(names(ok(post("/api/meta/field/linked"), Map.of("name", f)))).containsExactly(f);
        // While in use, a rename is refused.
        assertThat(refused(put("/api/meta/field"), Map.of("id", id, "name", f + "x", "label", "x", "dataType", "TEXT")))
            .isEqualTo("正在使用中的字段不允许修改字段名");
        // While in use, a change of data type is refused too.
        assertThat(refused(put("/api/meta/field"), Map.of("id", id, "name", f, "label", "x", "dataType", "NUMBER")))
            .isEqualTo("正在使用中的字段不允许修改数据类型");
        // Keeping name and type and changing only the label is still allowed.
        ok(put("/api/meta/field"), Map.of("id", id, "name", f, "label", "只改中文名", "dataType", "TEXT"));

        // Deletion is not blocked by the project's use; only a second delete is refused.
        ok(delete("/api/meta/field").param("id", "" + id));
        assertThat(refused(delete("/api/meta/field").param("id", "" + id))).isEqualTo("数据删除失败");
    }

    @Test
    void fieldsOfADomainTemplate() throws Exception {
        String d = "grp_" + uid;
        // Domain templates take a numeric data type.
        ok(post("/api/meta/domain"), Map.of("name", d, "label", "组" + uid, "dataType", 1));
        int domainId = domainId(d);
        ok(post("/api/meta/field"), Map.of("name", "gf1_" + uid, "label", "一", "dataType", "TEXT"));
        ok(post("/api/meta/field"), Map.of("name", "gf2_" + uid, "label", "二", "dataType", "NUMBER"));
        int f1 = fieldId("gf1_" + uid);
        int f2 = fieldId("gf2_" + uid);
        // f2 is linked first at position 2 and f1 second at position 1, so the listing below
        // proves ordering by position, not by insertion.
        ok(post("/api/meta/domain/field"), Map.of("domainId", domainId, "fieldId", f2, "position", 2));
        ok(post("/api/meta/domain/field"), Map.of("domainId", domainId, "fieldId", f1, "position", 1));

        JsonNode fields = ok(get("/api/meta/domain/fields").param("domainId", "" + domainId));
        // Ordered by position: gf1 (1) before gf2 (2).
        assertThat(names(fields)).containsExactly("gf1_" + uid, "gf2_" + uid);
        // Each link row carries the data type of its field template.
        assertThat(fields.get(1).get("dataType").asText()).isEqualTo("NUMBER");
        // fields of the library not yet in the domain
        Map<String, Object> notIn = Map.of("query", Map.of("domainId", domainId, "name", uid));
        // Both fields whose names contain uid are already in the domain, so none are left to add.
        assertThat(ok(post("/api/meta/domain/subfields"), notIn).get("total").asInt()).isZero();
        // Without domainId in the query the search is refused.
        assertThat(refused(post("/api/meta/domain/subfields"), Map.of("query", Map.of("name", uid))))
            .isEqualTo("分组模版ID为空");

        // The id of a listed row is the link's own id, used for its update and delete, not the
        // field's id.
        int link = fields.get(1).get("id").asInt();
        // Position 0 is below gf1's 1, so gf2 moves to the front.
        ok(put("/api/meta/domain/field"), Map.of("id", link, "position", 0));
        assertThat(names(ok(get("/api/meta/domain/fields").param("domainId", "" + domainId))).get(0))
            .isEqualTo("gf2_" + uid);
        // A link update without id is refused.
        assertThat(refused(put("/api/meta/domain/field"), Map.of("position", 3))).isEqualTo("记录ID为空");
        ok(delete("/api/meta/domain/field").param("id", "" + link));
        // Once unlinked, gf2 shows up again among the fields not in the domain, inside the page's
        // items.
        assertThat(names(ok(post("/api/meta/domain/subfields"), notIn).get("items"))).containsExactly("gf2_" + uid);
        assertThat(refused(delete("/api/meta/domain/field").param("id", "" + link))).isEqualTo("数据删除失败");
    }
}
