/*
 * Tests the EMR database registry under /api/esource/emrDb: database rows of an instance are
 * added, paged, edited and soft-deleted, and initFields reads the tables and columns of a real
 * database into esource_emr_table and esource_emr_field. The tables helper turns each answer into
 * one readable line per table, so whole catalogues are compared at once. Databases and tables are
 * named with uid, so assertions match only this run's rows.
 */
package com.syrotro.station.esource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class EsourceEmrDbTest extends EsourceTestSupport {

    /**
     * params are name/value pairs; an odd count throws at params[i + 1]. A page size of 100 keeps
     * each result to one page.
     */
    private JsonNode page(String... params) throws Exception {
        MockHttpServletRequestBuilder request = get("/api/esource/emrDb/pageList").param("pageIndex", "1")
            .param("pageSize", "100");
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return ok(request);
    }

    private MockHttpServletRequestBuilder initFields(int id) {
        return post("/api/esource/emrDb/initFields").param("id", "" + id);
    }

    /** "table: column/label, ..." of each table the answer holds. */
    private static List<String> tables(JsonNode answer) {
        // findParents picks every node that has a columns field, which is each table; for example
        // "x_visit(就诊表): id, name".
        return answer.findParents("columns").stream().map(t -> t.get("name").asText() + "(" + t.get("label").asText()
            + "): " + String.join(", ", t.get("columns").findValues("name").stream()
            .map(c -> c.asText()).toList())).toList();
    }

    private List<String> byPrefix(String prefix) throws Exception {
        return tables(ok(get("/api/esource/emrDb/allfield").param("prefix", prefix)));
    }

    @Test
    void emrDatabasesAreAddedPagedEditedAndDeleted() throws Exception {
        int instance = newInstance(uid + "%", "3306", "station");
        int a = newEmrDb(instance, uid + "a");
        int b = newEmrDb(instance, uid + "b");

        JsonNode page = page("instanceId", "" + instance);
        assertThat(page.get("total").asInt()).isEqualTo(2);
        assertThat(page.get("items").findValuesAsText("dbDatabase")).containsExactlyInAnyOrder(uid + "a", uid + "b");
        assertThat(page.at("/items/0/dbUser").asText()).isEqualTo("station");
        // The host is given only in part and b is still found, so dbHost matches part of a value.
        assertThat(page("dbDatabase", uid + "b", "dbHost", "127.0.0", "dbPort", "3306").get("items")
            .findValuesAsText("id")).containsExactly("" + b);

        // The answer is the count of changed rows.
        assertThat(ok(put("/api/esource/emrDb/update"), Map.of("id", a, "remark", "改" + uid)).asInt()).isEqualTo(1);
        assertThat(page("dbDatabase", uid + "a").at("/items/0/remark").asText()).isEqualTo("改" + uid);

        // deleted rows show only when status 0 is asked for
        assertThat(ok(delete("/api/esource/emrDb/delete").param("id", "" + a)).asInt()).isEqualTo(1);
        assertThat(page("instanceId", "" + instance).get("items").findValuesAsText("id")).containsExactly("" + b);
        assertThat(page("instanceId", "" + instance, "status", "0").get("items").findValuesAsText("id"))
            .containsExactly("" + a);

        // An add without an instance is refused, and the message names the instance_id column.
        assertThat(refused(post("/api/esource/emrDb/add"), Map.of("remark", uid))).contains("instance_id");
    }

    @Test
    void initFieldsLoadsTablesAndColumnsWhichAreServedByPrefixAndName() throws Exception {
        String visit = uid + "_visit";
        String lab = uid + "_lab";
        // The visit table has a table comment and one column comment, the lab table only a column
        // comment; the two ip_patient tables carry no uid.
        emrDatabase("a", visit + " (id int primary key comment '就诊号', name varchar(20)) comment '就诊表'",
            lab + " (id int primary key, item varchar(20) comment '项目')",
            "ip_patient_info (id int primary key)", "ip_patient_hospital_rel (id int primary key)");
        int db = newEmrDb(newInstance(uid + "%", "3306", "station"), uid + "a");

        // On success initFields answers null.
        assertThat(ok(initFields(db)).isNull()).isTrue();
        // tables and columns without a comment are labelled by their name
        assertThat(byPrefix(uid)).containsExactlyInAnyOrder(lab + "(" + lab + "): id, item",
            visit + "(就诊表): id, name", "ip_patient_info(ip_patient_info): id");
        // The display names follow display_order, which is column order; the uncommented column
        // falls back to its name.
        assertThat(jdbc.queryForList("select field_display_name from esource_emr_field where table_name = ? "
            + "order by display_order", String.class, visit)).containsExactly("就诊号", "name");
        // the patient table is always served, the patient-hospital table never
        assertThat(byPrefix("ip_patient")).anyMatch(t -> t.startsWith("ip_patient_info("))
            .noneMatch(t -> t.startsWith("ip_patient_hospital_rel("));
        // Names without a table are ignored rather than refused.
        assertThat(tables(ok(post("/api/esource/emrDb/field/bynames"), Set.of(visit, uid + "_none"))))
            .containsExactly(visit + "(就诊表): id, name");

        // a second run adds only what is new (the prefix answer is cached till then) and revives
        // a table marked deleted
        jdbc.execute("alter table " + uid + "a." + visit + " add column gender varchar(4)");
        // The lab table is marked deleted directly in the catalogue.
        jdbc.update("update esource_emr_table set status = 0 where table_name = ?", lab);
        // Before the second run, the cached prefix answer still lacks gender.
        assertThat(byPrefix(uid)).contains(visit + "(就诊表): id, name");
        ok(initFields(db));
        assertThat(byPrefix(uid)).contains(visit + "(就诊表): id, name, gender", lab + "(" + lab + "): id, item");
        // The count is 5, from id, name and gender plus id and item, so the second run duplicated
        // no earlier field.
        assertThat(jdbc.queryForObject("select count(*) from esource_emr_field where table_name in (?, ?)",
            Integer.class, visit, lab)).isEqualTo(5);
        assertThat(jdbc.queryForObject("select status from esource_emr_table where table_name = ?", Integer.class,
            lab)).isEqualTo(1);
    }

    @Test
    void initFieldsAndTheFieldQueriesRefuseWhatTheyCantServe() throws Exception {
        int missing = newEmrDb(newInstance(uid + "%", "3306", "station"), uid + "gone");
        // The database named here does not exist, so the connection fails.
        assertThat(refused(initFields(missing))).contains("JDBC Connection");
        // An unknown id is refused with a message containing null.
        assertThat(refused(initFields(999_999_999))).contains("null");
        // A prefix of one space counts as empty.
        assertThat(refused(get("/api/esource/emrDb/allfield").param("prefix", " "))).isEqualTo("表前缀为空");
        // An empty set of names is refused.
        assertThat(refused(post("/api/esource/emrDb/field/bynames"), List.of())).isEqualTo("表名为空");
    }
}
