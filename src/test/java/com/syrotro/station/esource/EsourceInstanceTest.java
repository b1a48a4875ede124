/*
 * Tests database server instances under /api/esource/instance: adding, paging, editing and
 * soft-deleting them, and initInstanceDb, which connects to an instance and records in
 * esource_emr_db each database its rule matches. That call answers with the number of live
 * databases. emrDbStatus reads those rows straight from the table, keyed by database name, to
 * check status and that no database is recorded twice.
 */
package com.syrotro.station.esource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class EsourceInstanceTest extends EsourceTestSupport {

    /**
     * The page size is large so that every matching instance fits on one page.
     */
    private List<Integer> pagedIds(String dbHost) throws Exception {
        JsonNode page = ok(get("/api/esource/instance/pageList").param("dbHost", dbHost)
            .param("pageIndex", "1").param("pageSize", "10000"));
        return page.get("items").findValues("id").stream().map(JsonNode::asInt).toList();
    }

    private MockHttpServletRequestBuilder init(int id) {
        return post("/api/esource/instance/initInstanceDb").param("id", "" + id);
    }

    private Map<String, Integer> emrDbStatus(int instanceId) {
        Map<String, Integer> status = new HashMap<>();
        jdbc.queryForList("select db_database, status from esource_emr_db where instance_id = ?", instanceId)
            .forEach(r -> assertThat(status.put((String) r.get("db_database"), (Integer) r.get("status"))).isNull());
        return status;
    }

    @Test
    void instancesAreAddedPagedEditedAndDeleted() throws Exception {
        int a = newInstance(uid + "%", "3306", "station");
        int b = newInstance(null, "3306", "station");
        assertThat(pagedIds("127.0.0")).contains(a, b);
        // A new instance gets primary_flag 2.
        assertThat(jdbc.queryForObject("select primary_flag from esource_instance where id = ?", Integer.class, a))
            .isEqualTo(2);

        assertThat(ok(put("/api/esource/instance/update"), Map.of("id", b, "dbHost", "localhost", "primaryFlag", 1))
            .asInt()).isEqualTo(1);
        assertThat(pagedIds("localhost")).contains(b).doesNotContain(a);

        assertThat(ok(delete("/api/esource/instance/delete").param("id", "" + b)).asInt()).isEqualTo(1);
        // An empty host filter matches every live instance; b drops out of the list, but its row
        // stays with status 0.
        assertThat(pagedIds("")).contains(a).doesNotContain(b);
        assertThat(jdbc.queryForObject("select status from esource_instance where id = ?", Integer.class, b)).isZero();
    }

    @Test
    void initInstanceDbSyncsTheDatabasesTheRuleMatches() throws Exception {
        emrDatabase("a", uid + "_t (id int primary key)");
        emrDatabase("b", uid + "_t (id int primary key)");
        int instance = newInstance(uid + "%", "3306", "station");

        // The answer 2 counts databases a and b.
        assertThat(ok(init(instance)).asInt()).isEqualTo(2);
        assertThat(emrDbStatus(instance)).isEqualTo(Map.of(uid + "a", 1, uid + "b", 1));

        // a database gone is marked deleted, and revived (the same row) when it is back
        jdbc.execute("drop database " + uid + "b");
        // Only live databases are counted, so b's row now counts as 0 and the answer is 1.
        assertThat(ok(init(instance)).asInt()).isEqualTo(1);
        assertThat(emrDbStatus(instance)).isEqualTo(Map.of(uid + "a", 1, uid + "b", 0));
        // Database b is recreated with no tables.
        emrDatabase("b");
        assertThat(ok(init(instance)).asInt()).isEqualTo(2);
        assertThat(emrDbStatus(instance)).isEqualTo(Map.of(uid + "a", 1, uid + "b", 1));

        // An unknown instance answers 0 instead of being refused.
        assertThat(ok(init(999_999_999)).asInt()).isZero();
    }

    @Test
    void initInstanceDbFailsOnAnInstanceThatCantBeReached() throws Exception {
        emrDatabase("a");
        // One reachable database gives an answer of 1.
        assertThat(ok(init(newInstance(uid + "%", "3306", "station"))).asInt()).isEqualTo(1);

        // same host, port and user as a working instance, but another password
        int wrongPassword = newInstance(uid + "%", "3306", "wrong" + uid.substring(3, 8));
        assertThat(refused(init(wrongPassword))).contains("JDBC Connection");
        int noServer = newInstance(uid + "%", "1", "station");
        assertThat(refused(init(noServer))).contains("JDBC Connection");
        // A failed connection records no database rows.
        assertThat(emrDbStatus(wrongPassword)).isEmpty();
        assertThat(emrDbStatus(noServer)).isEmpty();
    }
}
