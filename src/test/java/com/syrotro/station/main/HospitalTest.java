/*
 * Walks one hospital lifecycle through the admin endpoints: two hospitals with uid in their titles
 * are added, paged by that title, edited, given a hospital code and deleted. The code mapping is
 * checked in sys_hospital_id_code_rel by SQL, since the test reads it from no endpoint.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HospitalTest extends MainTestSupport {

    @Test
    void hospitalsAreAddedPagedEditedCodedAndDeleted() throws Exception {
        int a = newHospital("甲医院" + uid);
        int b = newHospital("乙医院" + uid);

        // The title filter uid matches both hospitals; with pageSize 1 the page holds one item
        // while total still counts 2, and that item is the first added.
        JsonNode page = okAdmin(get("/api/main/hospital/pageList").param("title", uid)
            .param("pageIndex", "1").param("pageSize", "1"));
        assertThat(page.get("total").asInt()).isEqualTo(2);
        assertThat(page.at("/items/0/id").asInt()).isEqualTo(a);
        assertThat(okAdmin(get("/api/main/hospital/byids").param("ids", a + "," + b)).size()).isEqualTo(2);

        okAdmin(put("/api/main/hospital/update"), Map.of("id", b, "title", "丙医院" + uid));
        assertThat(okAdmin(get("/api/main/hospital/byids").param("ids", "" + b)).at("/0/title").asText())
            .isEqualTo("丙医院" + uid);

        String code = "HC" + uid;
        okAdmin(post("/api/main/hospital/code"), Map.of("hospitalId", a, "hospitalCode", code));
        // Giving the same code to b moves it: only b's row remains for that code.
        okAdmin(post("/api/main/hospital/code"), Map.of("hospitalId", b, "hospitalCode", code));
        assertThat(jdbc.queryForList("select hospital_id from sys_hospital_id_code_rel where hospital_code = ?",
            Integer.class, code)).containsExactly(b);
        // A code without hospitalId is refused.
        assertThat(refusedAdmin(post("/api/main/hospital/code"), Map.of("hospitalCode", code))).isEqualTo("医院ID为空");

        okAdmin(delete("/api/main/hospital/delete").param("id", "" + a));
        // After a is deleted, asking for both ids returns one hospital.
        assertThat(okAdmin(get("/api/main/hospital/byids").param("ids", a + "," + b)).size()).isEqualTo(1);
        assertThat(refusedAdmin(delete("/api/main/hospital/delete").param("id", "" + NO_SUCH_ID))).isEqualTo("删除失败");
    }
}
