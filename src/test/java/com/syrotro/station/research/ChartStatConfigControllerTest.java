/*
 * Covers the chart stat config endpoints as the admin user. A chart carries a stat config of
 * aggregations plus a metric, a chart option and an optional post-process script. The first test
 * lists charts by position, filters them by group, fetches one by code, toggles its communal flag,
 * updates it and deletes another. The second test checks the refusal for each invalid create and
 * for unknown codes and ids.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class ChartStatConfigControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/chart/config";
    /**
     * STAT groups documents of domain type 4 by year of docTime and counts distinct rootId values.
     * It is reused wherever a valid stat config is needed.
     */
    private static final Map<String, Object> STAT = m("domainType", 4, "aggs", List.of(m("name", "year",
        "type", "date_histogram", "field", "docTime", "interval", "year")), "metric", m("type", "distinct", "field", "rootId"));

    @Test
    void chartsAreListedByPositionFoundByCodeAndToggledCommunal() throws Exception {
        int p = newProject();
        okAdmin(post(PATH), m("projectId", p, "name", "甲", "statCode", "a" + uid, "sourceType", 1, "position", 1,
            "chartOption", m("title", "t"), "statConfig", STAT));
        okAdmin(post(PATH), m("projectId", p, "name", "乙", "statCode", "b" + uid, "sourceType", 1, "position", 2,
            "groupCode", "g", "postProcess", "return data", "chartOption", m(), "statConfig", STAT));
        var list = okAdmin(post(PATH + "/list").param("projectId", "" + p));
        // The list is ordered by position descending, so position 2 comes before position 1.
        assertThat(list.findValuesAsText("name")).containsExactly("乙", "甲");
        // List entries leave out the raw statJson column.
        assertThat(list.findValues("statJson")).allMatch(v -> v.isNull());
        assertThat(okAdmin(post(PATH + "/page"), m("query", m("projectId", p, "groupCode", "g"))).findValuesAsText("name"))
            .containsExactly("乙");

        // The by-code lookup needs both the project and the statCode. It returns the MD5 hex of
        // the post-process script, so a caller can compare scripts without reading them.
        var b = okAdmin(get(PATH + "/bycode").param("projectId", "" + p).param("code", "b" + uid));
        assertThat(b.get("postProcessMd5").asText()).isEqualTo(DigestUtils.md5Hex("return data"));
        assertThat(b.at("/statConfig/aggs/0/interval").asText()).isEqualTo("year");
        // Index 1 of the position-ordered list is the chart at position 1, the first one created.
        int a = list.at("/1/id").asInt();
        assertThat(okAdmin(get(PATH + "/" + a)).at("/chartOption/title").asText()).isEqualTo("t");

        // Each call flips communal: the first sets it true and the second sets it back to false.
        okAdmin(put(PATH + "/communal").param("id", "" + a));
        assertThat(okAdmin(get(PATH + "/" + a)).get("communal").asBoolean()).isTrue();
        okAdmin(put(PATH + "/communal").param("id", "" + a));
        assertThat(okAdmin(get(PATH + "/" + a)).get("communal").asBoolean()).isFalse();

        // The new stat config has no domainType or metric and is still accepted, because
        // sourceType is 1 and aggs is not empty. It replaces the stored config as a whole.
        okAdmin(put(PATH), m("id", a, "projectId", p, "name", "甲改", "sourceType", 1, "chartOption", m("title", "t2"),
            "statConfig", m("aggs", List.of(m("name", "sex", "field", "sex")))));
        var changed = okAdmin(get(PATH + "/" + a));
        assertThat(changed.at("/statConfig/aggs/0/field").asText()).isEqualTo("sex");
        assertThat(changed.at("/chartOption/title").asText()).isEqualTo("t2");
        okAdmin(delete(PATH).param("id", "" + b.get("id").asInt()));
        assertThat(okAdmin(post(PATH + "/list").param("projectId", "" + p)).findValuesAsText("name")).containsExactly("甲改");
    }

    @Test
    void chartsOfAnotherSourceOrWithoutDimensionsAndUnknownOnesAreRefused() throws Exception {
        // A sourceType of 2 is refused, an empty aggs list is refused, and a missing sourceType is
        // refused before anything else is checked.
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "sourceType", 2, "statConfig", STAT)))
            .isEqualTo("不支持的图表统计参数");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "sourceType", 1,
            "statConfig", m("aggs", List.of())))).isEqualTo("统计维度为空");
        assertThat(refusedAdmin(post(PATH), m("projectId", 1, "name", "甲", "statConfig", STAT))).isEqualTo("图表统计源类型为空");
        // The not-found message for a code has the project id and the code appended directly: "1"
        // and then the code.
        assertThat(refusedAdmin(get(PATH + "/bycode").param("projectId", "1").param("code", "无" + uid)))
            .isEqualTo("配置信息为空1无" + uid);
        assertThat(refusedAdmin(get(PATH + "/" + NO_SUCH_ID))).isEqualTo("配置信息为空");
        // Toggling communal on an unknown id is refused.
        assertThat(refusedAdmin(put(PATH + "/communal").param("id", "" + NO_SUCH_ID))).isEqualTo("数据不存在");
    }
}
