/*
 * Drives the patient document endpoints against the patients seeded by docs(). The tests cover
 * search with highlighting, paging, search boxes and counts, and the reading, adding, editing,
 * tagging and removal of one patient's documents. They also cover exports built from all fields or
 * from custom columns, run at once or queued, and exports and searches that must see more hit
 * histories than one page holds. The last test covers a per-user search config laid over a project
 * param. Most steps read the ids returned by the Docs object or data written by the step before
 * them.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PatientDocControllerTest extends ResearchDocsSupport {
    private static final String PATH = "/api/research/patient";

    @Test
    void patientsAreSearchedWithTheirOtherDomainsHighlightedPagedAndCounted() throws Exception {
        Docs d = docs();
        JsonNode found = okIn(d.p(), post(PATH + "/doc/search"), search(d.p(), "searchQuery",
            query(item("visit", "diag", "match", "肺炎")), "columns", columns("patient.name", "visit.diag", "drug.drugName")));
        // Two patients have a visit whose diagnosis matches the searched text.
        assertThat(found.get("total").asInt()).isEqualTo(2);
        // Items come back in no fixed order, so the zhang patient's item is found by the position
        // of its rootId.
        JsonNode zhang = found.get("items").get(texts(found.get("items"), "/rootId").indexOf(d.zhang()));
        // only the visit meeting the search is shown of 张三's two, with its drugs and the base ids of the hits
        assertThat(zhang.at("/content/visit.diag").asText()).isEqualTo("社区获得性<em>肺炎</em>");
        assertThat(texts(zhang.at("/content/drug.drugName"), "")).containsExactlyInAnyOrder("阿莫西林胶囊", "布洛芬");
        assertThat(texts(zhang.at("/content/baseIds"), "")).containsExactly(d.v1());
        // Column labels follow the order of the requested columns.
        assertThat(texts(found.get("columns"), "/fieldLabel")).containsExactly("姓名", "诊断", "药名");

        // pageIndex is 1-based here. Of three patients sorted by name descending, page 2 with a
        // page size of 2 holds only the third.
        JsonNode page = okIn(d.p(), post(PATH + "/doc/search"), search(d.p(), "orders", m("name", "desc"),
            "pageIndex", 2, "pageSize", 2));
        assertThat(texts(page.get("items"), "/content/name")).containsExactly("张三");
        // a search box looks for its words in each of its fields
        JsonNode box = okIn(d.p(), post(PATH + "/doc/search"), search(d.p(), "searches", List.of(m("values", List.of("高血压"),
            "items", columns("patient.name", "visit.diag"))), "includeQueryField", true));
        assertThat(texts(box.get("items"), "/content/name")).containsExactly("王五");
        assertThat(texts(box.get("columns"), "/fieldName")).containsExactly("name", "diag");

        // The count gives one entry labelled with the event id, with 3 patients, followed by a
        // total entry.
        assertThat(okIn(d.p(), post(PATH + "/count"), base(d.p())).toString())
            .isEqualTo("[{\"label\":\"" + d.event() + "\",\"value\":3},{\"label\":\"total\",\"value\":3}]");
    }

    @Test
    void aPatientsDocumentsAreReadTaggedEditedAndRemoved() throws Exception {
        Docs d = docs();
        Object base = m("projectId", d.p(), "hospitalId", d.hospital());
        // alldocs groups a patient's documents by domain name: the zhang patient has visits V1 and
        // V2 and three drug records.
        JsonNode all = okIn(d.p(), post(PATH + "/alldocs"), m("base", base, "rootId", d.zhang()));
        assertThat(texts(all.get("visit"), "/content/visitNo")).containsExactly("V1", "V2");
        assertThat(all.get("drug").size()).isEqualTo(3);
        // A base without hospitalId is refused.
        assertThat(refusedIn(d.p(), post(PATH + "/alldocs"), m("base", m("projectId", d.p()), "rootId", d.zhang())))
            .isEqualTo("医院ID为空");
        assertThat(refusedIn(d.p(), post(PATH + "/coredoc"), m("base", base))).isEqualTo("患者ID为空");

        // The add call takes the hospital from the X-Hospital-Id header, and the response returns
        // it with the new rootId.
        JsonNode added = okIn(d.p(), post(PATH + "/add").header("X-Hospital-Id", d.hospital()), m("projectId", d.p(),
            "docs", m("patient", m("name", "赵六"), "allergy", List.of(m("allergen", "青霉素"), m("allergen", "花粉")))));
        String zhao = added.get("rootId").asText();
        assertThat(added.get("hospitalId").asInt()).isEqualTo(d.hospital());
        // The edit sends only a phone number for the patient domain, and the coredoc read below
        // shows the new value.
        okIn(d.p(), post(PATH + "/edit"), m("projectId", d.p(), "hospitalId", d.hospital(), "rootId", zhao,
            "docs", m("patient", m("phone", "137"))));
        assertThat(okIn(d.p(), post(PATH + "/coredoc"), m("base", base, "rootId", zhao)).at("/content/phone").asText())
            .isEqualTo("137");
        // An unknown rootId is refused, with the id appended to the message.
        assertThat(refusedIn(d.p(), post(PATH + "/edit"), m("projectId", d.p(), "hospitalId", d.hospital(), "rootId", "无",
            "docs", m("patient", m("phone", "1"))))).isEqualTo("患者数据不存在: 无");
        JsonNode allergies = okIn(d.p(), post(PATH + "/extdocs"), m("base", base, "rootId", zhao, "domainName", "allergy"))
            .get("allergy");
        assertThat(texts(allergies, "/content/allergen")).containsExactlyInAnyOrder("青霉素", "花粉");
        // Removing one allergy by its uid leaves one of the two.
        okIn(d.p(), delete(PATH + "/ext").param("projectId", "" + d.p()).param("hospitalId", "" + d.hospital())
            .param("docId", allergies.at("/0/uid").asText()), null);
        assertThat(okIn(d.p(), post(PATH + "/extdocs"), m("base", base, "rootId", zhao)).get("allergy").size()).isEqualTo(1);
        // A visit document id is refused, because only extension documents may be deleted through
        // /ext.
        assertThat(refusedIn(d.p(), delete(PATH + "/ext").param("projectId", "" + d.p()).param("hospitalId", "" + d.hospital())
            .param("docId", d.v1()), null)).isEqualTo("只能删除扩展文档");

        okIn(d.p(), post(PATH + "/tags"), m("projectId", d.p(), "docTags", List.of(
            m("hospitalId", d.hospital(), "rootId", d.zhang(), "tags", List.of("重点", "随访")),
            m("hospitalId", d.hospital(), "rootId", d.li(), "tags", List.of("重点")))));
        // Hot tags are read after refresh(d.p()). The zhang patient carries both tags and the li
        // patient one, which gives counts of 2 and 1.
        refresh(d.p());
        assertThat(okIn(d.p(), post(PATH + "/tags/hot"), base(d.p())).toString())
            .isEqualTo("[{\"label\":\"重点\",\"value\":2},{\"label\":\"随访\",\"value\":1}]");

        okIn(d.p(), delete(PATH + "/remove").param("projectId", "" + d.p()).param("hospitalId", "" + d.hospital())
            .param("rootId", zhao), null);
        // After removal coredoc returns null, and a second removal is refused as missing.
        assertThat(okIn(d.p(), post(PATH + "/coredoc"), m("base", base, "rootId", zhao)).isNull()).isTrue();
        assertThat(refusedIn(d.p(), delete(PATH + "/remove").param("projectId", "" + d.p())
            .param("hospitalId", "" + d.hospital()).param("rootId", zhao), null)).isEqualTo("患者数据不存在: " + zhao);
    }

    @Test
    void patientsAreExportedWithAllFieldsByAStatConfigOrCustomColumnsAndQueued() throws Exception {
        Docs d = docs();
        // Marking phone with the sensitive ext prop is what makes the exports below mask it.
        okIn(d.p(), post("/api/research/field/extprop"), m("projectId", d.p(), "eventId", 0, "domainName", "patient",
            "fieldName", "phone", "label", "电话", "extProp", "sensitive", "extJson", "{\"code\":\"phone\"}"));
        Object pneumonia = query(item("visit", "diag", "match", "肺炎"));
        // without patient_output_conf the export takes the default column labels
        assertThat(sheets(download("/api/research/output/record", okIn(d.p(), post(PATH + "/output").param("immediately", "true"),
            search(d.p(), "searchQuery", pneumonia)).asText())).get("patient域").get(0).get(0)).isEqualTo("患者ID");
        // Setting pkLabel in patient_output_conf renames the first column from the default label.
        okIn(d.p(), post("/api/meta/project/param"), m("projectId", d.p(), "code", "patient_output_conf", "param", m("pkLabel", "患者号")));
        // no fields named: every domain, each history marked whether it meets the search, sensitive values masked
        Map<String, List<List<String>>> all = sheets(download("/api/research/output/record", okIn(d.p(),
            post(PATH + "/output").param("immediately", "true"), search(d.p(), "searchQuery", pneumonia)).asText()));
        // The export has one sheet per domain, in this order.
        assertThat(all.keySet()).containsExactly("patient域", "allergy域", "visit域", "drug域");
        // The hit column reads hits over histories: the zhang patient has 1 of 2 visits matching,
        // the li patient 1 of 1. Phone numbers keep only their ends.
        assertThat(all.get("patient域")).containsExactlyInAnyOrder(List.of("患者号", "命中数/总次数", "姓名", "性别", "电话"),
            List.of(d.zhang(), "1/2", "张三", "男", "138****5678"), List.of(d.li(), "1/1", "李四", "女", "139****1111"));
        assertThat(all.get("visit域")).extracting(r -> r.subList(0, 4)).containsExactlyInAnyOrder(
            List.of("患者号", "病史ID", "是否命中", "就诊号"), List.of(d.zhang(), d.v1(), "是", "V1"), List.of(d.zhang(), d.v2(), "否", "V2"),
            List.of(d.li(), d.v3(), "是", "V3"));
        // Four rows, counting the header.
        assertThat(all.get("drug域")).hasSize(4);

        // The custom config mixes a constant column, a mapped visit diagnosis and a drug dose
        // summed with the SUM rule, each becoming one output column.
        int custom = okIn(d.p(), post("/api/research/custom/output"), m("projectId", d.p(), "eventId", d.event(), "name", "自定义",
            "config", m("fieldSets", List.of(m("fetchType", "CONST", "name", "来源", "fixedVal", "H9", "fields", List.of(m("fieldName",
                "src", "fieldLabel", "来源"))), m("fetchType", "MAPPING", "domainName", "visit", "fields", List.of(m("fieldName", "diag",
                "fieldLabel", "诊断"))), m("fetchType", "STATIC", "domainName", "drug", "statRule", "SUM", "fields", List.of(
                    m("fieldName", "dose", "fieldLabel", "剂量", "dataType", "NUMBER"))))))).asInt();
        List<List<String>> customRows = sheets(download("/api/research/output/record", okIn(d.p(), post(PATH + "/output")
            .param("immediately", "true"), search(d.p(), "customId", custom, "rootIds", List.of(d.zhang()))).asText())).get("Sheet1");
        // With rootIds and no search query, both of the zhang patient's visits count as hits,
        // hence 2/2 on each per-history row.
        assertThat(customRows).containsExactlyInAnyOrder(List.of("患者号", "病史ID", "命中数/就诊次数", "来源", "诊断", "剂量"),
            List.of(d.zhang(), d.v1(), "2/2", "H9", "社区获得性肺炎", "0.7"), List.of(d.zhang(), d.v2(), "2/2", "H9", "2型糖尿病", "0.5"));

        // Without immediately the export is queued. The reply carries a message and the record id
        // in data, and runUntilDone is given scheduleTick to drive the queue until the record is
        // done.
        JsonNode queued = callIn(d.p(), post(PATH + "/output"), search(d.p(), "rootIds", List.of(d.wang()),
            "fields", m("patient", List.of("name"))));
        assertThat(queued.get("msg").asText()).isEqualTo("新增导出任务成功");
        JsonNode record = runUntilDone(d.p(), queued.get("data").asInt(), this::scheduleTick);
        // The task description counts the selected patients and named fields inside HTML markup.
        assertThat(record.get("taskDesc").asText()).isEqualTo("导出选中的<strong class=\"pink\">1</strong>个患者"
            + "（指定的<strong class=\"pink\">1</strong>个字段）");
        assertThat(sheets(download("/api/research/output/record", record.get("filepath").asText())).get("patient域"))
            .containsExactly(List.of("患者号", "命中数/总次数", "姓名"), List.of(d.wang(), "1/1", "王五"));
    }

    @Test
    void exportsAndSearchesTakeEveryHitHistoryOfThePatients() throws Exception {
        Docs d = docs();
        // 5000 copies of 王五's visit, stored and indexed: more hit histories than one page of the history search holds
        jdbc.update("insert into easydoc_doc_index (id, project_id, event_id, hospital_id, root_id, base_id, domain_name,"
            + " domain_type, doc_time, unique_source, content, doc_info, status) select concat(id, '-', seq), project_id,"
            + " event_id, hospital_id, root_id, concat(base_id, '-', seq), domain_name, domain_type, doc_time,"
            + " concat(unique_source, '-', seq), content, doc_info, status from easydoc_doc_index join seq_1_to_5000"
            + " where id = ?", d.v4());
        // The search index is written directly over HTTP, so the copies can be found by search as
        // well as stored.
        String index = searchUrl + "/" + definitionFactory.getByProject(d.p()).indexName();
        HttpClient client = HttpClient.newHttpClient();
        // The original visit's _source is fetched once and reused. uid and baseId are overwritten
        // on that same node before each append, so every line carries its own copy's id.
        ObjectNode visit = (ObjectNode) json.readTree(client.send(HttpRequest.newBuilder(URI.create(index + "/_doc/" + d.v4()))
            .build(), HttpResponse.BodyHandlers.ofString()).body()).get("_source");
        StringBuilder bulk = new StringBuilder();
        for (int i = 1; i <= 5000; i++) {
            String id = d.v4() + "-" + i;
            bulk.append("{\"index\":{\"_id\":\"").append(id).append("\"}}\n")
                .append(visit.put("uid", id).put("baseId", id)).append('\n');
        }
        // refresh=true makes the bulk-indexed copies visible before the export runs.
        client.send(HttpRequest.newBuilder(URI.create(index + "/_bulk?refresh=true")).header("Content-Type",
            "application/x-ndjson").POST(HttpRequest.BodyPublishers.ofString(bulk.toString())).build(),
            HttpResponse.BodyHandlers.ofString());
        String file = okIn(d.p(), post(PATH + "/output").param("immediately", "true"), search(d.p(), "rootIds",
            List.of(d.wang()), "fields", m("patient", List.of("name")))).asText();
        // The original visit plus 5000 copies gives 5001 hits out of 5001 histories.
        assertThat(sheets(download("/api/research/output/record", file)).get("patient域").get(1))
            .containsExactly(d.wang(), "5001/5001", "王五");
        JsonNode items = okIn(d.p(), post(PATH + "/doc/search"), search(d.p(), "columns", columns("visit.visitNo"))).get("items");
        // The search lists all 5001 base ids as well.
        assertThat(items.get(texts(items, "/rootId").indexOf(d.wang())).at("/content/baseIds").size()).isEqualTo(5001);
    }

    @Test
    void theSearchConfigTakesTheUsersOwnColumnsAndSearchesUntilRemoved() throws Exception {
        int p = docsProject();
        // Before any search config is set, the read returns null.
        assertThat(okIn(p, get(PATH + "/searchconfig").param("projectId", "" + p), null).isNull()).isTrue();
        // The project param supplies default columns and customs, and the user's own customs and
        // search indexes set below override them.
        okIn(p, post("/api/meta/project/param"), m("projectId", p, "code", "search_config", "param",
            m("columns", columns("patient.name", "visit.diag"), "customs", columns("patient.sex"))));
        okIn(p, post(PATH + "/searches").param("projectId", "" + p), m("searchIndexList", List.of(0, 2)));
        okIn(p, post(PATH + "/columns").param("projectId", "" + p), m("customs", columns("visit.age")));
        JsonNode config = okIn(p, get(PATH + "/searchconfig").param("projectId", "" + p), null);
        assertThat(config.at("/customs/0/fieldName").asText()).isEqualTo("age");
        assertThat(config.at("/customs/0/dataType").asText()).isEqualTo("NUMBER");
        // dataType and domainType were never sent in the request, but they are filled in on the
        // returned columns.
        assertThat(config.at("/columns/1/domainType").asInt()).isEqualTo(4);
        assertThat(config.get("searchIndexList").toString()).isEqualTo("[0,2]");

        // Removing the user's searches and columns falls back to the project param: customs revert
        // to sex, and searchIndexList disappears.
        okIn(p, delete(PATH + "/searches").param("projectId", "" + p), null);
        okIn(p, delete(PATH + "/columns").param("projectId", "" + p), null);
        config = okIn(p, get(PATH + "/searchconfig").param("projectId", "" + p), null);
        assertThat(config.at("/customs/0/fieldName").asText()).isEqualTo("sex");
        assertThat(config.has("searchIndexList")).isFalse();
    }
}
