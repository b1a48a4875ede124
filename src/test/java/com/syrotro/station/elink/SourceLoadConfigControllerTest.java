/*
 * Checks the load config endpoints: configs are kept one per diseaseType, stored as JSON and read
 * back by type, and the tables they name are listed with their columns from the EMR database.
 * visitConfig builds a config with main table h6t_visit, joined to h6t_patient on pat_id and to
 * h6t_lab on visit_id. idOfType finds a config's id by its type through the full listing. The test
 * creates, reads, updates and deletes configs and checks each refusal message.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SourceLoadConfigControllerTest extends ElinkTestSupport {

    /**
     * Only pageSize varies between calls, so a read-back of 100 shows the stored config was not
     * replaced by the refused duplicate.
     */
    private static Map<String, Object> visitConfig(int pageSize) {
        return Map.of("mainTable", "h6t_visit", "mainColumn", "id", "createColumn", "create_time",
            "createColumnType", "DATE", "hospitalColumn", "hospital_code", "pageSize", pageSize,
            "tables", List.of(Map.of("name", "h6t_patient", "column", "pat_id", "refColumn", "pat_id"),
                Map.of("name", "h6t_lab", "column", "visit_id", "orderBy", "id")));
    }

    /**
     * Returns -1 when no config has the type; the test uses this to confirm a deletion.
     */
    private int idOfType(String type) throws Exception {
        for (JsonNode c : ok(post("/api/elink/loadconfig/all"))) {
            if (type.equals(c.get("diseaseType").asText())) {
                return c.get("id").asInt();
            }
        }
        return -1;
    }

    @Test
    void loadConfigsAreKeptPerTypeAndNameTheirEmrTables() throws Exception {
        emrDatabase();
        // Both types carry uid, because a type may be configured only once and other runs' configs
        // would clash.
        String visit = "h6t_visit_" + uid;
        String other = "h6t_other_" + uid;
        ok(post("/api/elink/loadconfig"), Map.of("name", "病史" + uid, "diseaseType", visit, "config", visitConfig(100)));
        ok(post("/api/elink/loadconfig"), Map.of("name", "门诊" + uid, "diseaseType", other,
            "config", Map.of("mainTable", "h6t_lab", "mainColumn", "id")));
        // A second config of an existing type is refused even though its content differs.
        assertThat(refused(post("/api/elink/loadconfig"), Map.of("name", "x", "diseaseType", visit,
            "config", visitConfig(1)))).isEqualTo("相同type的加载配置已存在");
        // A config posted without its config body is refused.
        assertThat(refused(post("/api/elink/loadconfig"), Map.of("name", "x", "diseaseType", "h6t_none_" + uid)))
            .isEqualTo("字段表配置为空");

        // the config is kept as JSON and read back as a LoadConfig
        JsonNode config = ok(post("/api/elink/loadconfig/" + visit));
        assertThat(config.get("pageSize").asInt()).isEqualTo(100);
        assertThat(config.at("/tables/1/name").asText()).isEqualTo("h6t_lab");
        // An unknown type is refused with a message that names the type.
        assertThat(refused(post("/api/elink/loadconfig/h6t_none_" + uid)))
            .isEqualTo("数据加载配置[h6t_none_" + uid + "]不存在，请先配置");
        assertThat(ok(get("/api/elink/loadconfig/dict")).findValuesAsText("value")).contains(visit, other);

        // the tables of the config with their columns, as registered from the EMR database
        JsonNode tables = ok(post("/api/elink/loadconfig/tables").param("sourceType", visit));
        // Both the table names and their column names (diag, val) appear under "name" in the
        // listing.
        assertThat(tables.findValuesAsText("name")).contains("h6t_visit", "h6t_patient", "h6t_lab", "diag", "val");
        assertThat(tables.findValuesAsText("label")).contains("病史", "诊断", "检验项");

        int id = idOfType(other);
        // The update replaces the other type's config with the visit config, which the read-back
        // shows as mainTable h6t_visit.
        ok(put("/api/elink/loadconfig"), Map.of("id", id, "name", "门诊2" + uid, "diseaseType", other,
            "config", visitConfig(50)));
        assertThat(ok(post("/api/elink/loadconfig/" + other)).get("mainTable").asText()).isEqualTo("h6t_visit");
        // Moving a config to a type that another config already uses is refused, as it is on
        // create.
        assertThat(refused(put("/api/elink/loadconfig"), Map.of("id", id, "name", "门诊2" + uid, "diseaseType", visit,
            "config", visitConfig(50)))).isEqualTo("相同type的加载配置已存在");
        assertThat(refused(put("/api/elink/loadconfig"), Map.of("id", id, "diseaseType", other)))
            .isEqualTo("字段表配置为空");
        // An update or delete of an unknown id is refused instead of being ignored.
        assertThat(refused(put("/api/elink/loadconfig"), Map.of("id", NO_SUCH_ID, "diseaseType", other,
            "config", visitConfig(1)))).isEqualTo("修改数据失败");

        ok(delete("/api/elink/loadconfig").param("id", "" + id));
        // After the delete, the listing no longer has the type.
        assertThat(idOfType(other)).isEqualTo(-1);
        assertThat(refused(delete("/api/elink/loadconfig").param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
        // a deleted type may be configured again
        ok(post("/api/elink/loadconfig"), Map.of("name", "门诊3" + uid, "diseaseType", other, "config", visitConfig(1)));
    }
}
