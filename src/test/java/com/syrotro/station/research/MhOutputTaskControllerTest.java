/*
 * Covers the history export endpoints and the history output tasks. Exports lay out each history
 * either across its domains on one sheet or down one sheet per domain. Other exports follow a
 * chosen column list, a stat template, a CRF template or a scripted patient statistic. Each call
 * returns a file path, which is downloaded through RECORD and parsed into sheets of rows. Tasks
 * sent with `immdiately` run at once, while a task without that flag is queued and is completed
 * here by `scheduleTick`.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MhOutputTaskControllerTest extends ResearchDocsSupport {
    private static final String PATH = "/api/research/output";
    /**
     * Download endpoint that takes a file path returned by an export.
     */
    private static final String RECORD = "/api/research/output/record";

    /**
     * Downloads an exported file and returns the rows of one named sheet.
     */
    private List<List<String>> rows(String filepath, String sheet) throws Exception {
        return sheets(download(RECORD, filepath)).get(sheet);
    }

    @Test
    void searchedHistoriesAreExportedAcrossOrDownTheirDomainsAndByColumns() throws Exception {
        Docs d = docs();
        // Matches V1 and V3, the two histories with 肺炎 in the diagnosis.
        Map<String, Object> pneumonia = query(item("visit", "diag", "match", "肺炎"));
        List<List<String>> across = rows(okIn(d.p(), post(PATH + "/mh"), search(d.p(), "searchQuery", pneumonia)).asText(), "sheet1");
        // In the horizontal layout each domain has its own header block, and a list domain repeats
        // per item (drug域_1, drug域_2, …) with blank cells between the blocks.
        assertThat(across.get(0)).containsSubsequence("BASE_ID", "HOSPITAL_ID", "patient域", "visit域", "drug域_1", "", "drug域_2");
        List<String> v3 = List.of(d.v3(), "" + d.hospital(), "李四", "女", "13900001111", "", "V3", "2024-07-20", "肺炎链球菌肺炎",
            "62.5", "已审核", "1");
        // The first three rows are headers, and the hits follow in no fixed order.
        List<List<String>> hits = across.subList(3, across.size());
        assertThat(hits).hasSize(2).contains(v3);
        // With exactly two hits, 1 minus V3's index gives the other row, V1.
        List<String> v1 = hits.get(1 - hits.indexOf(v3));
        assertThat(v1).startsWith(d.v1(), "" + d.hospital(), "张三", "男", "13812345678", "", "V1", "2024-03-05", "社区获得性肺炎",
            "45", "已审核", "1").containsSubsequence("阿莫西林胶囊", "0.5").containsSubsequence("布洛芬", "0.2");

        // Vertical export of chosen fields gives one sheet per domain. Each drug becomes its own
        // row, keyed by base id and hospital.
        Map<String, List<List<String>>> down = sheets(download(RECORD, okIn(d.p(), post(PATH + "/mh"), search(d.p(),
            "baseIds", List.of(d.v1(), d.v2()), "direction", "vertical", "fields",
            m("visit", List.of("visitNo"), "drug", List.of("drugName")))).asText()));
        assertThat(down.keySet()).containsExactly("visit域", "drug域");
        assertThat(down.get("drug域").subList(3, 6)).containsExactlyInAnyOrder(List.of(d.v1(), "" + d.hospital(), "阿莫西林胶囊"),
            List.of(d.v1(), "" + d.hospital(), "布洛芬"), List.of(d.v2(), "" + d.hospital(), "二甲双胍"));

        // Column export for one hospital: the returned path carries the file prefix, and only the
        // columns asked for appear.
        JsonNode byColumns = okIn(d.p(), post(PATH + "/hospital"), m("base", m("projectId", d.p(), "hospitalId", d.hospital()),
            "searchQuery", pneumonia, "columns", columns("patient.name", "visit.visitNo", "drug.drugName"), "filePrefix", "明细"));
        assertThat(byColumns.asText()).contains("/明细");
        // a list domain's values are joined by ";"
        assertThat(sortedJoins(rows(byColumns.asText(), "Sheet1"))).containsExactlyInAnyOrder(List.of("ID", "姓名", "就诊号", "药名"),
            List.of(d.v3(), "李四", "V3", "--"), List.of(d.v1(), "张三", "V1", "布洛芬;阿莫西林胶囊"));
        // The hospital export needs a hospitalId, and the column export needs a column list. File
        // prefixes containing "../" are refused by both endpoints, and a hospital with no
        // histories gives 导出数据列表为空.
        assertThat(refusedIn(d.p(), post(PATH + "/hospital"), search(d.p(), "columns", columns("patient.name"))))
            .isEqualTo("未指定医院ID");
        assertThat(refusedIn(d.p(), post(PATH + "/bycolumns"), base(d.p()))).isEqualTo("未设置字段列表");
        assertThat(refusedIn(d.p(), post(PATH + "/bycolumns"), search(d.p(), "columns", columns("patient.name"),
            "filePrefix", "../../x"))).isEqualTo("导出文件名称不合法");
        assertThat(refusedIn(d.p(), post(PATH + "/mh"), search(d.p(), "filePrefix", "../../x"))).isEqualTo("导出文件名前缀无效");
        assertThat(refusedIn(d.p(), post(PATH + "/mh"), m("base", m("projectId", d.p(), "hospitalId", NO_SUCH_ID))))
            .isEqualTo("导出数据列表为空");
    }

    @Test
    void historyTasksRunTheStatAndCrfTemplatesAndThePatientStatistics() throws Exception {
        Docs d = docs();
        // A stat template with two field sets: diag copied from visit as-is, and the MAX drug dose
        // as a statistic.
        okIn(d.p(), post("/api/research/output/config"), m("projectId", d.p(), "eventId", d.event(), "name", "模板", "configType",
            "stat", "config", m("groups", List.of(m("name", "g", "label", "统计", "fieldSets", List.of(
                m("fetchType", "MAPPING", "domainName", "visit", "fields", List.of(m("fieldName", "diag", "fieldLabel", "诊断",
                    "uniqueKey", "k1", "dataType", "TEXT"))),
                m("fetchType", "STATIC", "domainName", "drug", "statRule", "MAX", "fields", List.of(m("fieldName", "dose",
                    "fieldLabel", "最大剂量", "uniqueKey", "k2", "dataType", "NUMBER")))))))));
        int template = okIn(d.p(), get("/api/research/output/config/all").param("projectId", "" + d.p()), null).at("/0/id").asInt();
        List<List<String>> stat = rows(okIn(d.p(), post(PATH + "/mh/task").param("immdiately", "true"), search(d.p(),
            "configType", "stat", "configId", template, "baseIds", List.of(d.v1(), d.v4()))).asText(), "Sheet1");
        // V1's largest dose is 0.5. V4 has no drug, so its maximum cell is empty.
        assertThat(stat.subList(2, 4)).containsExactlyInAnyOrder(List.of(d.zhang(), d.v1(), "社区获得性肺炎", "0.5"),
            List.of(d.wang(), d.v4(), "高血压", ""));

        // A transform script that returns an empty map, attached to the CRF template so the
        // template has a script to run.
        int script = okIn(d.p(), post("/api/elink/scriptinfo"), m("language", "groovy", "content", "def transform(Map s) { [:] }")).asInt();
        okIn(d.p(), post("/api/research/crfexcel/config"), m("projectId", d.p(), "eventId", d.event(), "name", "CRF" + uid,
            "scriptId", script, "config", m("headRows", 1, "columns", List.of(
                m("mainKey", "visit.visitNo", "dataType", "KEYWORD", "label", "就诊号", "width", 3000),
                m("mainKey", "visit.age", "dataType", "NUMBER", "label", "年龄", "width", 2000, "unit", "岁")))));
        List<List<String>> crf = rows(okIn(d.p(), post(PATH + "/mh/task").param("immdiately", "true"), search(d.p(),
            "configType", "crf", "searchQuery", query(item("visit", "diag", "match", "肺炎")))).asText(), "Sheet1");
        // The unit is appended to the header after a CRLF and to each value, so 45 becomes "45岁".
        assertThat(crf).containsExactlyInAnyOrder(List.of("就诊号", "年龄\r\n(岁)"), List.of("V1", "45岁"), List.of("V3", "62.5岁"));

        // the statistic sheet is filled by the script from the drugs, though the request names no drug field
        okIn(d.p(), post("/api/meta/project/param"), m("projectId", d.p(), "code", "patient_output_conf", "param", m()));
        // The script writes one stat row per history, with n set to the number of drugs; a missing
        // drug list counts as 0.
        String script2 = "static void transform(Map s) { s['stat'] = [[n: (s.drug ?: []).size()]] }";
        int statConfig = okIn(d.p(), post("/api/research/stat/output"), m("projectId", d.p(), "eventId", d.event(), "name", "统计",
            "scriptBody", script2, "configJson", json.writeValueAsString(m("fields", m("patient", List.of("name")),
                "statSheets", List.of(m("name", "stat", "label", "用药统计", "domains", List.of("drug"),
                    "columns", List.of(m("name", "n", "label", "用药数", "dataType", "NUMBER")))))))).asInt();
        // Patient statistic for Zhang: both of his histories are hits (2/2). The stat sheet shows
        // V1 with 2 drugs and V2 with 1.
        Map<String, List<List<String>>> patstat = sheets(download(RECORD, okIn(d.p(), post(PATH + "/mh/task")
            .param("outputType", "patstat").param("immdiately", "true"), search(d.p(), "configId", statConfig,
                "searchQuery", query(item("patient", "name", "eq", "张三")), "fields", m("patient", List.of("name")))).asText()));
        assertThat(patstat.get("patient域")).containsExactly(List.of("患者ID", "命中数/就诊次数", "姓名"), List.of(d.zhang(), "2/2", "张三"));
        assertThat(patstat.get("stat")).containsExactlyInAnyOrder(List.of("患者ID", "病史ID", "是否命中", "用药数"),
            List.of(d.zhang(), d.v1(), "是", "2"), List.of(d.zhang(), d.v2(), "是", "1"));
        // A patient statistic without a stat config is refused, and so is an unknown outputType.
        assertThat(refusedIn(d.p(), post(PATH + "/mh/task").param("outputType", "patstat").param("immdiately", "true"),
            base(d.p()))).isEqualTo("未选择统计配置");

        assertThat(refusedIn(d.p(), post(PATH + "/mh/task").param("outputType", "无").param("immdiately", "true"), base(d.p())))
            .isEqualTo("失败");
        // queued, run by the schedule
        int id = okIn(d.p(), post(PATH + "/mh/task"), search(d.p(), "baseIds", List.of(d.v4()))).asInt();
        // The queued task's description gives the count of selected histories (1) and says all
        // fields are exported.
        assertThat(record(d.p(), id).get("taskDesc").asText()).isEqualTo("导出选中的<strong class=\"pink\">1</strong>条病史（全部字段）");
        // Runs the schedule until the task is done, then reads its file, whose first data row is
        // V4, Wang's history.
        JsonNode done = runUntilDone(d.p(), id, this::scheduleTick);
        assertThat(rows(done.get("filepath").asText(), "sheet1").get(3)).startsWith(d.v4(), "" + d.hospital(), "王五");
    }
}
