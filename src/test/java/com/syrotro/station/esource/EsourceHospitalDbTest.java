/*
 * Tests the links between hospitals and EMR databases under /api/esource/hospitalDb: links are
 * added, paged with hospital and database filters, listed per hospital, pointed at another
 * database and deleted. The second test shows that the per-hospital list depends on the status of
 * the database row and of the hospital, but not on the instance's status.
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

import org.junit.jupiter.api.Test;

class EsourceHospitalDbTest extends EsourceTestSupport {

    /**
     * Lists the database names of a hospital's live links.
     */
    private List<String> databasesOf(int hospital) throws Exception {
        return ok(get("/api/esource/hospitalDb/list").param("hospitalId", "" + hospital)).findValuesAsText("dbDatabase");
    }

    private int link(int hospital, int emrDb) throws Exception {
        return ok(post("/api/esource/hospitalDb/add"), Map.of("hospitalId", hospital, "emrDbId", emrDb, "remark", uid))
            .get("id").asInt();
    }

    @Test
    void hospitalDatabasesAreLinkedPagedListedEditedAndDeleted() throws Exception {
        int instance = newInstance(uid + "%", "3306", "station");
        int dbA = newEmrDb(instance, uid + "a");
        int dbB = newEmrDb(instance, uid + "b");
        int h1 = newHospital("甲" + uid);
        int h2 = newHospital("乙" + uid);
        link(h1, dbA);
        // This makes three links: h1 to a, h1 to b, and h2 to a.
        int h1b = link(h1, dbB);
        int h2a = link(h2, dbA);

        JsonNode page = ok(get("/api/esource/hospitalDb/pageList").param("hospitalName", uid)
            .param("pageIndex", "1").param("pageSize", "2"));
        // total counts every match, while items holds only the page of 2.
        assertThat(page.get("total").asInt()).isEqualTo(3);
        assertThat(page.get("items").size()).isEqualTo(2);
        // The hospital filter matches part of the name, since the names are a prefix plus uid.
        assertThat(page.at("/items/0/hospitalName").asText()).endsWith(uid);
        assertThat(page.at("/items/0/dbHost").asText()).isEqualTo("127.0.0.1");
        page = ok(get("/api/esource/hospitalDb/pageList").param("hospitalName", uid).param("dbDatabase", uid + "b")
            .param("pageIndex", "1").param("pageSize", "10"));
        // With both filters set, only the h1-to-b link remains.
        assertThat(page.get("items").findValues("id").stream().map(JsonNode::asInt).toList()).containsExactly(h1b);
        assertThat(databasesOf(h1)).containsExactlyInAnyOrder(uid + "a", uid + "b");
        assertThat(databasesOf(h2)).containsExactly(uid + "a");

        // The link is pointed at database b, and one row changes.
        assertThat(ok(put("/api/esource/hospitalDb/update"), Map.of("id", h2a, "emrDbId", dbB)).asInt()).isEqualTo(1);
        assertThat(databasesOf(h2)).containsExactly(uid + "b");
        assertThat(ok(delete("/api/esource/hospitalDb/delete").param("id", "" + h1b)).asInt()).isEqualTo(1);
        assertThat(databasesOf(h1)).containsExactly(uid + "a");
    }

    @Test
    void aLinkIsShownOnlyWhileItsDatabaseAndHospitalAreLive() throws Exception {
        int instance = newInstance(uid + "%", "3306", "station");
        int db = newEmrDb(instance, uid + "a");
        int hospital = newHospital("丙" + uid);
        link(hospital, db);

        // the instance's status is not looked at
        ok(delete("/api/esource/instance/delete").param("id", "" + instance));
        // The link still shows after its instance is deleted.
        assertThat(databasesOf(hospital)).containsExactly(uid + "a");
        ok(delete("/api/esource/emrDb/delete").param("id", "" + db));
        assertThat(databasesOf(hospital)).isEmpty();
        // Setting status 1 through update revives the soft-deleted database, and the link shows
        // again.
        ok(put("/api/esource/emrDb/update"), Map.of("id", db, "status", 1));
        assertThat(databasesOf(hospital)).containsExactly(uid + "a");
        // The hospital is deactivated directly in sys_hospital.
        jdbc.update("update sys_hospital set status = 0 where id = ?", hospital);
        assertThat(databasesOf(hospital)).isEmpty();
    }
}
