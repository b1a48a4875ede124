/*
 * Tests the statistic endpoints over the fixture documents from docs(). An ad-hoc statConfig is
 * posted to /chart/esstat, and a stored chart config is reached by code, by id and through
 * /simple. The stored config's postProcess Groovy script can reset the request period and rewrite
 * the chart option. Each answer carries a source list of flat rows, one per combination of
 * aggregation buckets with a metric value, and the request's chartOption comes back under option.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StatisticControllerTest extends ResearchDocsSupport {
    private static final String PATH = "/api/research/statistic";
    /** Patients per year and status of their visits. */
    private static final Map<String, Object> STAT = m("domainType", 4, "aggs", List.of(
        m("name", "year", "type", "date_histogram", "field", "docTime", "interval", "year", "format", "yyyy"),
        m("name", "status", "field", "status")), "metric", m("type", "distinct", "field", "rootId"));

    @Test
    void submittedStatisticsAggregateByTheirDimensionsMetricsAndPeriods() throws Exception {
        Docs d = docs();
        JsonNode chart = okIn(d.p(), post(PATH + "/chart/esstat"), search(d.p(), "statConfig", STAT, "chartOption", m("title", "t")));
        // Rows follow the nesting order, year first and then status within it: 2024 has two
        // distinct patients in one status, and 2025 has one in each of two statuses.
        assertThat(chart.get("source").toString()).isEqualTo("[{\"year\":\"2024\",\"status\":\"已审核\",\"value\":2},"
            + "{\"year\":\"2025\",\"status\":\"已审核\",\"value\":1},{\"year\":\"2025\",\"status\":\"待审核\",\"value\":1}]");
        assertThat(chart.at("/option/title").asText()).isEqualTo("t");
        // a TEXT field counts by its values; a histogram of ages with their average
        assertThat(okIn(d.p(), post(PATH + "/chart/esstat"), search(d.p(), "statConfig", m("aggs", List.of(m("name", "d",
            "field", "diag")), "query", query(item("visit", "diag", "match", "肺炎"))))).get("source").toString())
            .isEqualTo("[{\"d\":\"社区获得性肺炎\",\"value\":1},{\"d\":\"肺炎链球菌肺炎\",\"value\":1}]");
        // An interval of 20 keys each bucket by its lower bound as a double (40.0, 60.0), and the
        // avg metric averages age within the bucket, e.g. 45.5 for the bucket from 40.
        assertThat(okIn(d.p(), post(PATH + "/chart/esstat"), search(d.p(), "statConfig", m("aggs", List.of(m("name", "age",
            "type", "histogram", "field", "age", "interval", "20")), "metric", m("type", "avg", "field", "age"))))
            .get("source").toString()).isEqualTo("[{\"age\":40.0,\"value\":45.5},{\"age\":60.0,\"value\":66.25}]");
        // 2025, the year before and (a whole year) the twelve months before
        JsonNode periods = okIn(d.p(), post(PATH + "/chart/esstat"), search(d.p(), "startDate", "2025-01-01",
            "endDate", "2025-12-31", "yoy", true, "mom", true, "statConfig", m("aggs", List.of(m("name", "s", "field", "status")))));
        // The yoy and mom results are appended as one extra element after the current period's
        // rows, each holding the rows of its comparison span; both give 2 here because the year
        // before 2025 and the twelve months before it are the same span.
        assertThat(periods.get("source").toString()).isEqualTo("[{\"s\":\"已审核\",\"value\":1},{\"s\":\"待审核\",\"value\":1},"
            + "{\"yoy\":[{\"s\":\"已审核\",\"value\":2}],\"mom\":[{\"s\":\"已审核\",\"value\":2}]}]");
        // patient-level dimensions, and the regions of ProjectValueSupport
        assertThat(okIn(d.p(), post(PATH + "/chart/esstat"), search(d.p(), "statConfig", m("domainName", "patient",
            "aggs", List.of(m("name", "sex", "field", "sex"))))).get("source").toString())
            .isEqualTo("[{\"sex\":\"男\",\"value\":2},{\"sex\":\"女\",\"value\":1}]");
        // An areaCode that matches no fixture document yields an empty source, not a refusal.
        assertThat(okIn(d.p(), post(PATH + "/chart/esstat"), m("base", m("projectId", d.p(), "areaCode", "310101"),
            "statConfig", STAT)).get("source").size()).isZero();
        // A request whose body has no base with a project id is refused before any aggregation
        // runs.
        assertThat(refusedIn(d.p(), post(PATH + "/chart/esstat"), m("statConfig", STAT))).isEqualTo("图表项目ID设置为空");
    }

    @Test
    void configuredChartsRunTheirPostProcessAndAreFoundByCodeOrId() throws Exception {
        Docs d = docs();
        String code = "c" + uid;
        // The postProcess script holds two static methods: resetParam pins the period to 2024
        // whatever the request sends, and option writes one concatenated string per source row
        // into the option under @data.
        okIn(d.p(), post("/api/research/chart/config"), m("projectId", d.p(), "name", "图", "statCode", code, "sourceType", 1,
            "chartOption", m("title", "t"), "statConfig", STAT, "postProcess", """
                static void resetParam(def p) { p.startDate = '2024-01-01'; p.endDate = '2024-12-31' }
                static void option(List src, Map opt) { opt['@data'] = [rows: src.collect { it.year + it.status + it.value }] }
                """));
        // The config is looked up by its code to get the numeric id that the /chart call below
        // needs.
        int id = okIn(d.p(), get("/api/research/chart/config/bycode").param("projectId", "" + d.p()).param("code", code), null)
            .get("id").asInt();
        JsonNode byCode = okIn(d.p(), post(PATH + "/statdata"), search(d.p(), "statCode", code));
        // resetParam leaves only 2024, so the single row joins year, status and the count 2.
        assertThat(byCode.at("/option/@data/rows").toString()).isEqualTo("[\"2024已审核2\"]");
        assertThat(byCode.at("/option/title").asText()).isEqualTo("t");
        assertThat(okIn(d.p(), post(PATH + "/chart"), search(d.p(), "configId", id)).at("/source/0/value").asInt()).isEqualTo(2);
        // /simple answers with the @data map alone; a hospital id that matches nothing still gives
        // a rows key, with an empty list.
        assertThat(okIn(d.p(), post(PATH + "/simple").param("code", code), m("base", m("projectId", d.p(),
            "hospitalId", NO_SUCH_ID))).toString()).isEqualTo("{\"rows\":[]}");
        assertThat(refusedIn(d.p(), post(PATH + "/statdata"), base(d.p()))).isEqualTo("统计编码为空");
        // The message for an unknown code appends d.p() and then the code, with no separator.
        assertThat(refusedIn(d.p(), post(PATH + "/statdata"), search(d.p(), "statCode", "无"))).isEqualTo("配置信息为空" + d.p() + "无");
        assertThat(refusedIn(d.p(), post(PATH + "/chart"), search(d.p(), "configId", NO_SUCH_ID))).isEqualTo("配置信息为空");
        assertThat(okIn(d.p(), post(PATH + "/clear"), null).asInt()).isPositive();
    }
}
