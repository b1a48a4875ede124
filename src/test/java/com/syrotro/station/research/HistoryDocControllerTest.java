/*
 * Exercises the history document endpoints of one event over the shared `docs()` fixture. The
 * fixture holds four histories, V1 and V2 of one patient, V3 and V4 of others, with drug extension
 * documents. The tests cover counts, cross-domain and date searches, extension search, tags and
 * the status aggregation, and reading, mapping, adding, editing and removing single documents.
 * Writes that a later search depends on are followed by `refresh`. The last test removes the
 * history it added, so the count returns to 4.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class HistoryDocControllerTest extends ResearchDocsSupport {
    private static final String PATH = "/api/research/history";

    @Test
    void historiesAreCountedSearchedAcrossDomainsAndByDateAndTheirExtensionsSearched() throws Exception {
        Docs d = docs();
        // Counts histories per event; the fixture's single event holds all four histories.
        JsonNode count = okIn(d.p(), post(PATH + "/event/count"), base(d.p()));
        assertThat(count.at("/0/eventId").asInt()).isEqualTo(d.event());
        assertThat(count.at("/0/total").asInt()).isEqualTo(4);

        // a drug of 0.5 or more, or a female patient; newest first
        JsonNode found = okIn(d.p(), post(PATH + "/doc/search"), search(d.p(), "searchQuery", m("logic", "or", "items", List.of(
            item("drug", "dose", "gte", 0.5), item("patient", "sex", "eq", "女"))),
            "columns", columns("visit.diag", "patient.name", "drug.drugName")));
        // V2 is matched only by its female patient, and V3 and V1 by a drug dose of 0.5 or more.
        // V4 meets neither item and is absent. Results come newest first.
        assertThat(texts(found.get("items"), "/content/visitNo")).containsExactly("V2", "V3", "V1");
        assertThat(texts(found.get("items"), "/content/patient.name")).containsExactly("张三", "李四", "张三");
        // of V1's drugs only the one meeting the search is shown
        assertThat(found.at("/items/2/content/drug.drugName").asText()).isEqualTo("阿莫西林胶囊");

        // Only V1 and V3 fall within 2024, and ordering by visitDate ascending puts V1 first.
        JsonNode in2024 = okIn(d.p(), post(PATH + "/doc/search"), search(d.p(), "searchQuery",
            query(item("visit", "visitDate", "range", "2024-01-01", "2024-12-31")), "orders", m("visitDate", "asc")));
        assertThat(texts(in2024.get("items"), "/content/visitNo")).containsExactly("V1", "V3");
        // Zhang's histories, newest first: V2, then V1.
        assertThat(texts(okIn(d.p(), post(PATH + "/doc/latest"), search(d.p(), "rootId", d.zhang())).get("items"),
            "/content/visitNo")).containsExactly("V2", "V1");

        // Searches the drug extension documents themselves, not histories, while the visit.diag
        // column pulls in the owning visit's diagnosis.
        JsonNode drugs = okIn(d.p(), post(PATH + "/extdoc/search"), search(d.p(), "domainName", "drug",
            "searchQuery", query(item("drug", "drugName", "match", "西林")), "columns", columns("drug.drugName", "visit.diag")));
        assertThat(texts(drugs.get("items"), "/content/drugName")).containsExactly("阿莫<em>西林</em>胶囊");
        assertThat(drugs.at("/items/0/content/visit.diag").asText()).isEqualTo("社区获得性肺炎");
    }

    @Test
    void theStatusAggregationCountsKeywordTextNumberAndUndeclaredFields() throws Exception {
        Docs d = docs();
        // Tags V1 with one tag and V3 with two, giving 入组 ×2 and 排除 ×1. An unknown baseId is
        // refused by name.
        okIn(d.p(), post(PATH + "/tags"), m("projectId", d.p(), "docTags", List.of(
            m("hospitalId", d.hospital(), "baseId", d.v1(), "tags", List.of("入组")),
            m("hospitalId", d.hospital(), "baseId", d.v3(), "tags", List.of("入组", "排除")))));
        assertThat(refusedIn(d.p(), post(PATH + "/tags"), m("projectId", d.p(), "docTags", List.of(
            m("hospitalId", d.hospital(), "baseId", "无", "tags", List.of("x")))))).isEqualTo("病史数据不存在: 无");
        // Refreshes after tagging, so the hot-tag count and the dataTags status below see the new
        // tags.
        refresh(d.p());
        assertThat(okIn(d.p(), post(PATH + "/tags/hot"), base(d.p())).toString())
            .isEqualTo("[{\"label\":\"入组\",\"value\":2},{\"label\":\"排除\",\"value\":1}]");

        // Status, a keyword field: V1, V3 and V4 are 已审核 and V2 is 待审核.
        assertThat(status(d, "status")).isEqualTo("[{\"label\":\"已审核\",\"value\":3},{\"label\":\"待审核\",\"value\":1}]");
        // a TEXT field, and the tags that no domain declares (text by dynamic mapping), count by their exact values
        assertThat(status(d, "diag")).contains("{\"label\":\"肺炎链球菌肺炎\",\"value\":1}", "{\"label\":\"高血压\",\"value\":1}");
        assertThat(status(d, "dataTags")).isEqualTo("[{\"label\":\"入组\",\"value\":2},{\"label\":\"排除\",\"value\":1}]");
        // integer values are labelled with their value
        assertThat(status(d, "level")).isEqualTo("[{\"label\":\"1\",\"value\":2},{\"label\":\"2\",\"value\":1},"
            + "{\"label\":\"3\",\"value\":1}]");
    }

    /**
     * Runs the status aggregation on one field and returns the JSON as text, for exact comparison.
     */
    private String status(Docs d, String field) throws Exception {
        return okIn(d.p(), post(PATH + "/doc/status"), search(d.p(), "fieldName", field)).toString();
    }

    @Test
    void anEventsDocumentsAreReadHighlightedMappedEditedAndRemoved() throws Exception {
        Docs d = docs();
        // Most single-document calls need both project and hospital; without the hospital, coredoc
        // is refused with 医院ID为空.
        Object base = m("projectId", d.p(), "hospitalId", d.hospital());
        assertThat(okIn(d.p(), post(PATH + "/coredoc"), m("base", base, "baseId", d.v3())).at("/content/diag").asText())
            .isEqualTo("肺炎链球菌肺炎");
        assertThat(refusedIn(d.p(), post(PATH + "/coredoc"), m("base", m("projectId", d.p()), "baseId", d.v3())))
            .isEqualTo("医院ID为空");
        // Returns Zhang's patient document together with his histories, V1 then V2. An unknown
        // rootId yields 文档数据为空.
        JsonNode rootBases = okIn(d.p(), post(PATH + "/rootbases"), m("base", base, "rootId", d.zhang()));
        assertThat(rootBases.at("/rootDoc/content/name").asText()).isEqualTo("张三");
        assertThat(texts(rootBases.get("baseDocs"), "/content/visitNo")).containsExactly("V1", "V2");
        assertThat(refusedIn(d.p(), post(PATH + "/rootbases"), m("base", base, "rootId", "无"))).isEqualTo("文档数据为空");
        assertThat(texts(okIn(d.p(), post(PATH + "/extdocs"), m("base", base, "baseId", d.v1(), "domainName", "drug"))
            .get("drug"), "/content/drugName")).containsExactlyInAnyOrder("阿莫西林胶囊", "布洛芬");

        // Loads every domain of V1 and highlights only the drug that matches 布洛. `_highlight`
        // lists the domains that had a hit.
        JsonNode all = okIn(d.p(), post(PATH + "/alldocs"), m("base", base, "baseId", d.v1(),
            "searchQuery", query(item("drug", "drugName", "match", "布洛"))));
        assertThat(all.at("/patient/content/name").asText()).isEqualTo("张三");
        assertThat(texts(all.get("drug"), "/content/drugName")).containsExactlyInAnyOrder("阿莫西林胶囊", "<em>布洛</em>芬");
        assertThat(all.get("_highlight").toString()).isEqualTo("[\"drug\"]");
        // With view=1 the visit comes back as a flat object (/visit/visitNo), not wrapped in
        // content.
        assertThat(okIn(d.p(), post(PATH + "/alldocs").param("view", "1"), m("base", base, "baseId", d.v3()))
            .at("/visit/visitNo").asText()).isEqualTo("V3");
        assertThat(refusedIn(d.p(), post(PATH + "/alldocs"), m("base", base, "baseId", "无"))).isEqualTo("文档数据不存在");

        // Maps several histories at once by the given columns. V3 has no drug, so its drug entry
        // is an empty object. Without columns the call is refused.
        JsonNode map = okIn(d.p(), post(PATH + "/docsmap"), m("base", base, "baseIds", List.of(d.v1(), d.v3()),
            "columns", columns("drug.drugName", "visit.diag")));
        assertThat(map.at("/0/docs/visit/0/diag").asText()).isEqualTo("社区获得性肺炎");
        assertThat(map.at("/1/docs/drug").toString()).isEqualTo("{}");
        assertThat(refusedIn(d.p(), post(PATH + "/docsmap"), m("base", base, "baseIds", List.of(d.v1())))).isEqualTo("字段列为空");

        // Adds V5 for Wang with three drugs and returns its new baseId. A patient that does not
        // exist is refused.
        String v5 = okIn(d.p(), post(PATH + "/add"), m("projectId", d.p(), "eventId", d.event(), "hospitalId", d.hospital(),
            "rootId", d.wang(), "docs", m("visit", m("visitNo", "V5", "visitDate", "2025-03-01", "diag", "头痛"),
                "drug", List.of(m("drugName", "甲"), m("drugName", "乙"), m("drugName", "丙"))))).get("baseId").asText();
        assertThat(refusedIn(d.p(), post(PATH + "/add"), m("projectId", d.p(), "eventId", d.event(), "hospitalId", d.hospital(),
            "rootId", "无", "docs", m("visit", m("visitNo", "V9"))))).isEqualTo("患者数据不存在: 无");
        // Edits only V5's diagnosis; this edit is what puts EDIT in the log read below.
        okIn(d.p(), post(PATH + "/edit"), m("projectId", d.p(), "hospitalId", d.hospital(), "baseId", v5,
            "docs", m("visit", m("diag", "偏头痛"))));
        assertThat(refusedIn(d.p(), post(PATH + "/edit"), m("projectId", d.p(), "hospitalId", d.hospital(), "baseId", "无",
            "docs", m("visit", m("diag", "x"))))).isEqualTo("病史数据不存在: 无");
        JsonNode drugs = okIn(d.p(), post(PATH + "/extdocs"), m("base", base, "baseId", v5)).get("drug");
        // Deletes one drug of V5 by its uid, and then a second through the batch call, leaving
        // exactly one of the three.
        okIn(d.p(), delete(PATH + "/ext").param("projectId", "" + d.p()).param("hospitalId", "" + d.hospital())
            .param("docId", drugs.at("/0/uid").asText()), null);
        okIn(d.p(), delete(PATH + "/exts"), m("projectId", d.p(), "hospitalId", d.hospital(), "baseId", v5,
            "docIds", List.of(drugs.at("/1/uid").asText())));
        assertThat(okIn(d.p(), post(PATH + "/extdocs"), m("base", base, "baseId", v5)).get("drug").size()).isEqualTo(1);
        // V5's edit log holds at least the EDIT of the diagnosis and the DELETEs of the drugs.
        JsonNode log = okIn(d.p(), post(PATH + "/elog"), m("query", m("projectId", d.p(), "baseId", v5)));
        assertThat(texts(log.get("items"), "/editType")).contains("EDIT", "DELETE");
        // Removing V5 brings the event count back to 4, and removing it a second time is refused,
        // since the history no longer exists.
        okIn(d.p(), delete(PATH + "/remove").param("projectId", "" + d.p()).param("hospitalId", "" + d.hospital())
            .param("baseId", v5), null);
        refresh(d.p());
        assertThat(okIn(d.p(), post(PATH + "/event/count"), base(d.p())).at("/0/total").asInt()).isEqualTo(4);
        assertThat(refusedIn(d.p(), delete(PATH + "/remove").param("projectId", "" + d.p())
            .param("hospitalId", "" + d.hospital()).param("baseId", v5), null)).isEqualTo("病史数据不存在: " + v5);
    }
}
