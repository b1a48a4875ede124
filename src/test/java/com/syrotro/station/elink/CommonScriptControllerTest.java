/*
 * Tests the script template endpoints of elink through create, filtered paging, update and delete.
 * Each case relies on templates made in the same run, so every count asserted below only holds
 * while no other template's description contains this run's description.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonScriptControllerTest extends ElinkTestSupport {

    private JsonNode page(Map<String, Object> query) throws Exception {
        // Always asks for the first page of ten, which is enough for the two templates this test
        // makes.
        return ok(post("/api/elink/script/template/page"), Map.of("pageIndex", 1, "pageSize", 10, "query", query));
    }

    @Test
    void templatesArePagedByTheirFiltersAndOnePerScript() throws Exception {
        // uid goes into the script bodies, giving each run its own scripts.
        int field = scriptInfo("def map(Map data) { '" + uid + "' }");
        int pre = scriptInfo("def process(Map data) { '" + uid + "' != null }");
        String desc = "模版" + uid;
        ok(post("/api/elink/script/template"), Map.of("diseaseType", "h6t", "uniqueName", "lab_item.VAL",
            "scriptId", field, "scriptType", "FIELD_SCRIPT", "scriptDesc", desc + "字段"));
        ok(post("/api/elink/script/template"), Map.of("diseaseType", "h6t", "scriptId", pre,
            "scriptType", "PRE_SCRIPT", "scriptDesc", desc + "前置"));
        // A second template for a script that already has one is refused, even with another script
        // type.
        assertThat(refused(post("/api/elink/script/template"), Map.of("scriptId", pre, "scriptType", "POST_SCRIPT")))
            .isEqualTo("相同脚本的模版已存在，请勿重复创建");
        assertThat(refused(post("/api/elink/script/template"), Map.of("scriptType", "PRE_SCRIPT")))
            .isEqualTo("脚本关系未绑定");

        // desc is a prefix of both descriptions, so both templates match.
        assertThat(page(Map.of("scriptDesc", desc)).get("total").asInt()).isEqualTo(2);
        JsonNode pres = page(Map.of("scriptDesc", desc, "scriptType", "PRE_SCRIPT"));
        // The type filter leaves only the pre-script template; findValuesAsText returns text,
        // hence the string form of pre.
        assertThat(pres.findValuesAsText("scriptId")).containsExactly("" + pre);
        assertThat(page(Map.of("scriptDesc", desc, "uniqueName", "lab_item.VAL")).at("/items/0/scriptId").asInt())
            .isEqualTo(field);

        int id = pres.at("/items/0/id").asInt();
        // The update changes the type and the description, which the search by the new description
        // then confirms.
        ok(put("/api/elink/script/template"), Map.of("id", id, "scriptId", pre, "scriptType", "POST_SCRIPT",
            "scriptDesc", desc + "后置"));
        assertThat(page(Map.of("scriptDesc", desc + "后置")).at("/items/0/scriptType").asText()).isEqualTo("POST_SCRIPT");
        // An update without a script type is refused.
        assertThat(refused(put("/api/elink/script/template"), Map.of("id", id, "scriptId", pre)))
            .isEqualTo("脚本类型未空");
        assertThat(refused(put("/api/elink/script/template"), Map.of("id", NO_SUCH_ID, "scriptId", pre,
            "scriptType", "PRE_SCRIPT"))).isEqualTo("修改数据失败");

        ok(delete("/api/elink/script/template").param("id", "" + id));
        // One of the two templates is left.
        assertThat(page(Map.of("scriptDesc", desc)).get("total").asInt()).isEqualTo(1);
        assertThat(refused(delete("/api/elink/script/template").param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
    }
}
