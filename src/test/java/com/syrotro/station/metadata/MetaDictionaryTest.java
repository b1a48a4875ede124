/*
 * Exercises the metadata endpoints: tree dictionaries loaded from JSON or CSV, and ICD lookups
 * over rows inserted straight into the tables. It also covers scale scoring by a stored script,
 * cache administration, and China region and geojson map data. The dic helper reads a dictionary
 * through the cached dictionary endpoint, so a test must load a dictionary before reading it.
 * Where the load does not fill the cache, the test refreshes the cache first. SCALE is a
 * two-question scale whose option values give the scoring test a known total.
 */
package com.syrotro.station.metadata;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.metadata.MetadataTasksAfterRun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.station.core.cache.utils.CacheUtil;

/** Dictionaries (tree, ICD and scale), the china and map data, and the home answer. */
class MetaDictionaryTest extends MetadataTestSupport {

    /**
     * Each question has value 0 and two options, valued 0 and 3 for q1 and 0 and 2 for q2.
     * Choosing q1b and q2b therefore scores 3 + 2 = 5.
     */
    private static final List<Map<String, Object>> SCALE = List.of(
        Map.of("code", "q1", "label", "问题1", "value", "0", "children", List.of(
            Map.of("code", "q1a", "label", "无", "value", "0"), Map.of("code", "q1b", "label", "重", "value", "3"))),
        Map.of("code", "q2", "label", "问题2", "value", "0", "children", List.of(
            Map.of("code", "q2a", "label", "否", "value", "0"), Map.of("code", "q2b", "label", "是", "value", "2"))));

    /**
     * Runs the startup tasks on demand; the cache test uses it to reload a cleared cache.
     */
    @Autowired
    private MetadataTasksAfterRun tasksAfterRun;

    /**
     * params are name and value pairs added to the query in order, so each call passes an even
     * count.
     */
    private JsonNode dic(String code, String... params) throws Exception {
        var request = get("/api/meta/data/dic").param("code", code);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return ok(request);
    }

    @Test
    void treeDictionariesFromJsonAndCsv() throws Exception {
        String code = "sex_" + uid;
        List<Map<String, Object>> items = List.of(Map.of("code", "1", "label", "男", "value", "M"),
            Map.of("code", "2", "label", "女", "value", "F"),
            Map.of("code", "9", "label", "其他", "children", List.of(Map.of("code", "91", "label", "未说明"))));
        // The load counts every node, nested ones too: three top items plus one child give 4.
        assertThat(ok(post("/api/meta/treedic/json").param("name", "性别").param("code", code)
            .param("cachable", "true"), items).asInt()).isEqualTo(4);
        // A blank name is refused.
        assertThat(refused(post("/api/meta/treedic/json").param("name", " ").param("code", code),
            items)).isEqualTo("字典名称为空");

        JsonNode tree = ok(post("/api/meta/treedic/data").param("code", code));
        // Codes come depth first, so the child 91 directly follows its parent 9.
        assertThat(tree.findValuesAsText("code")).containsExactly("1", "2", "9", "91");
        // a missing value takes the code
        assertThat(tree.get(2).at("/children/0/value").asText()).isEqualTo("91");
        // served (cached) through the dictionary service, filtered on the first level
        assertThat(dic(code).size()).isEqualTo(3);
        // label filters the first level down to the matching item.
        assertThat(dic(code, "label", "女").findValuesAsText("value")).containsExactly("F");
        // size caps the answer at two items, and ignores lists fields to leave out, giving label
        // order 男 then 女.
        assertThat(dic(code, "size", "2", "ignores", "code,value").findValuesAsText("label")).containsExactly("男", "女");
        // An ignored field comes back present with a null value rather than missing.
        assertThat(dic(code, "ignores", "code").get(0).get("code").isNull()).isTrue();
        // An unknown code gives an empty answer rather than a refusal.
        assertThat(dic("none_" + uid)).isEmpty();

        JsonNode info = ok(post("/api/meta/treedic/info/page"), Map.of("query", Map.of("code", code)));
        // The dictionary info records supplier TREE and the cachable flag from the load.
        assertThat(info.at("/items/0/supplier").asText()).isEqualTo("TREE");
        assertThat(info.at("/items/0/cachable").asBoolean()).isTrue();

        // csv: header line, then parent, code, label, value, content; incomplete rows are left out
        String csv = "pcode,mcode,label,value,content\n00,A,ClassA,a,\n00,B,ClassB,b,more\nA,A1,ClassA1,a1,\n00,,none,x,\n";
        String csvCode = "cls_" + uid;
        MockMultipartFile file = new MockMultipartFile("file", "d.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8));
        assertThat(ok(multipart("/api/meta/treedic/csv").file(file).param("name", "分类")
            .param("code", csvCode)).asInt()).isEqualTo(3);
        tree = ok(post("/api/meta/treedic/data").param("code", csvCode));
        // Labels come depth first, so A1 follows its parent A ahead of B.
        assertThat(tree.findValuesAsText("label")).containsExactly("ClassA", "ClassA1", "ClassB");
        // Index 1 is B, the second top-level item, and it carries the content column.
        assertThat(tree.get(1).get("content").asText()).isEqualTo("more");
        MockMultipartFile headerOnly = new MockMultipartFile("file", "e.csv", "text/csv", "a,b,c,d\n".getBytes());
        // A file with only the header loads 0 rows and leaves no dictionary info behind.
        assertThat(ok(multipart("/api/meta/treedic/csv").file(headerOnly).param("name", "空")
            .param("code", "empty_" + uid)).asInt()).isZero();
        assertThat(ok(post("/api/meta/treedic/info/page"), Map.of("query", Map.of("code", "empty_" + uid)))
            .get("total").asInt()).isZero();

        // the csv import does not refresh the cache; a refresh of the code (and the infos) does
        ok(post("/api/meta/data/dic/refresh").param("code", csvCode));
        assertThat(dic(csvCode).findValuesAsText("code")).containsExactly("A", "A1", "B");
    }

    @Test
    void icdDictionariesMatchExactlyFirst() throws Exception {
        // All test rows start with v, which lets the finally block delete them by prefix.
        String v = "Z" + uid.toUpperCase();
        // In icd10, v.1 is stored with capture 0 and v with capture 1; icd9 gets one row for v.
        jdbc.update("insert into metadata_icd10(value, label, pinyin, capture) values (?, ?, ?, 0), (?, ?, ?, 1)",
            v + ".1", "霍乱弧菌" + uid, "hlhj" + uid, v, "霍乱" + uid, "hl" + uid);
        jdbc.update("insert into metadata_icd9(value, label, pinyin, capture) values (?, ?, ?, 0)",
            v, "手术" + uid, "ss" + uid);
        // The finally block removes the inserted rows even when an assertion fails.
        try {
            // Searching v matches both icd10 rows, and the exact match v comes before v.1.
            assertThat(dic("m_icd10", "label", v).findValuesAsText("value")).containsExactly(v, v + ".1");
            assertThat(dic("m_icd10", "label", v + ".1").findValuesAsText("value")).containsExactly(v + ".1");
            // The pinyin hl+uid belongs to v alone, and size limits the answer to one item.
            assertThat(dic("m_icd10_v20", "label", "hl" + uid, "size", "1").findValuesAsText("value")).containsExactly(v);
            assertThat(dic("m_icd9", "label", "手术" + uid).findValuesAsText("value")).containsExactly(v);
        } finally {
            jdbc.update("delete from metadata_icd10 where value like ?", v + "%");
            jdbc.update("delete from metadata_icd9 where value = ?", v);
        }
    }

    @Test
    void scaleScoring() throws Exception {
        String code = "scale_" + uid;
        ok(post("/api/meta/treedic/json").param("name", "量表").param("code", code), SCALE);
        JsonNode items = ok(get("/api/meta/data/scale").param("code", code));
        // Scale items come back flat, with each question followed by its options.
        assertThat(items.findValuesAsText("code")).containsExactly("q1", "q1a", "q1b", "q2", "q2a", "q2b");
        // Each option keeps the code of its question as parentCode.
        assertThat(items.get(2).get("parentCode").asText()).isEqualTo("q1");

        // The script gets the items and the chosen codes. With q1b and q2b, _util.sumScore must
        // give 5, which is at least 3, so level is high.
        String script = "def doScore(items, codeValues) { def s = _util.sumScore(items, codeValues); "
            + "return [score: s, level: s >= 3 ? 'high' : 'low'] }";
        ok(post("/api/meta/treedic/scaleconfig"), Map.of("code", code, "name", "量表" + uid, "scriptBody", script));
        // A config without scriptBody is refused.
        assertThat(refused(post("/api/meta/treedic/scaleconfig"), Map.of("code", code))).isEqualTo("评分脚本为空");
        assertThat(ok(get("/api/meta/treedic/scaleconfig").param("code", code)).get("scriptBody").asText())
            .isEqualTo(script);
        assertThat(ok(get("/api/meta/data/scale/all")).findValuesAsText("code")).contains(code);

        JsonNode score = ok(post("/api/meta/data/scale/score"), Map.of("scaleCode", code, "codeValues", List.of("q1b", "q2b")));
        assertThat(score.get("score").asDouble()).isEqualTo(5.0);
        assertThat(score.get("level").asText()).isEqualTo("high");
        // a changed script replaces the compiled one
        ok(post("/api/meta/treedic/scaleconfig"), Map.of("code", code, "scriptBody",
            "def doScore(items, codeValues) { [count: codeValues.size()] }"));
        // The second script only counts the chosen codes, one here, which shows that the new
        // script replaced the first.
        assertThat(ok(post("/api/meta/data/scale/score"), Map.of("scaleCode", code, "codeValues", List.of("q1a")))
            .get("count").asInt()).isEqualTo(1);
        ok(post("/api/meta/treedic/scaleconfig"), Map.of("code", code, "scriptBody",
            "def doScore(items, codeValues) { throw new RuntimeException('bad') }"));
        // A script that throws is refused with a message starting with the scoring error text.
        assertThat(refused(post("/api/meta/data/scale/score"), Map.of("scaleCode", code, "codeValues", List.of("q1a"))))
            .startsWith("评分计算异常");

        // An empty code list is refused.
        assertThat(refused(post("/api/meta/data/scale/score"), Map.of("scaleCode", code, "codeValues", List.of())))
            .isEqualTo("选项编码列表为空");
        // A scale code with no stored config is refused.
        assertThat(refused(post("/api/meta/data/scale/score"), Map.of("scaleCode", "none" + uid,
            "codeValues", List.of("a")))).isEqualTo("量表配置不存在");
    }

    @Test
    void cacheAdministrationNeedsASystemAccountAndStartReloads() throws Exception {
        String code = "sys_" + uid;
        // cachable true puts the dictionary in the station:biz cache under DIC plus its code, as
        // checked after the reload.
        ok(post("/api/meta/treedic/json").param("name", "系统").param("code", code)
            .param("cachable", "true"), List.of(Map.of("code", "1", "label", "一")));
        assertThat(dic(code)).hasSize(1);
        // a blank code refreshes every dictionary
        ok(post("/api/meta/data/dic/refresh").param("code", ""));
        // The cache is cleared, then the startup tasks run, and the entry is expected back in the
        // cache.
        ok(post("/api/meta/data/clearcache").param("cacheName", "station:biz"));
        tasksAfterRun.run(null);
        assertThat(CacheUtil.getCache("station:biz").get("DIC:" + code)).isNotNull();
        assertThat(dic(code)).hasSize(1);

        String user = "dic" + uid;
        ok(post("/api/main/user/add"), Map.of("userName", user, "realName", "字典", "password", "Abc@1234"));
        // The new account is an ordinary user, used to show that the cache endpoints turn it away.
        String token = token(user, "Abc@1234");
        for (var request : List.of(post("/api/meta/data/clearcache").param("cacheName", "station:biz"),
            post("/api/meta/data/dic/refresh").param("code", code))) {
            // Both cache endpoints answer 403 to this token.
            assertThat(mvc.perform(request.header("Authorization", "Bearer " + token)).andReturn().getResponse()
                .getStatus()).isEqualTo(403);
        }
        // The home endpoint answers this signed-in user with the text Test!.
        assertThat(call(get("/api/meta/home/").header("Authorization", "Bearer " + token)).get("data").asText())
            .isEqualTo("Test!");
    }

    @Test
    void chinaAndMapData() throws Exception {
        String parent = "p" + uid;
        // The first add answers with the new row id.
        int first = ok(post("/api/meta/data/china"), Map.of("parent", parent, "code", "c1" + uid, "name", "市一")).asInt();
        ok(post("/api/meta/data/china"), Map.of("parent", parent, "code", "c2" + uid, "name", "市二"));
        // Posting an existing parent and code updates that row and answers with the same id.
        assertThat(ok(post("/api/meta/data/china"), Map.of("parent", parent, "code", "c1" + uid, "name", "市一改"))
            .asInt()).isEqualTo(first);
        assertThat(ok(get("/api/meta/data/china").param("parent", parent)).findValuesAsText("name"))
            .containsExactlyInAnyOrder("市一改", "市二");
        // A region without a name is refused.
        assertThat(refused(post("/api/meta/data/china"), Map.of("parent", parent, "code", "c3" + uid)))
            .isEqualTo("名称为空");

        String geo = "g" + uid;
        // A new geojson code stores one row.
        assertThat(ok(post("/api/meta/data/geojson"), Map.of("code", geo, "level", 2, "dataJson", "{\"a\":1}")).asInt())
            .isEqualTo(1);
        // an existing code is kept unless overwrite is asked for
        assertThat(ok(post("/api/meta/data/geojson"), Map.of("code", geo, "dataJson", "{\"a\":2}")).asInt()).isZero();
        // The 0 above meant nothing was stored, since a still reads 1.
        assertThat(ok(get("/api/meta/data/geojson").param("code", geo)).get("a").asInt()).isEqualTo(1);
        // With overwrite true, the same code is replaced, and a then reads 2.
        ok(post("/api/meta/data/geojson").param("overwrite", "true"), Map.of("code", geo,
            "dataJson", "{\"a\":2}"));
        assertThat(ok(get("/api/meta/data/geojson").param("code", geo)).get("a").asInt()).isEqualTo(2);
        // A geojson post without dataJson is refused.
        assertThat(refused(post("/api/meta/data/geojson"), Map.of("code", geo))).isEqualTo("地图数据为空");

        // files under <file-base-path>/geojson/<first two characters>0000/<code>.json
        Path file = Path.of("data/files/geojson/zz0000/zz" + uid + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"map\":1}");
        // The finally block deletes the file and its folder, so the missing-file check below finds
        // nothing.
        try {
            var answer = mvc.perform(admin(get("/api/meta/data/geofile").param("code", "zz" + uid))).andReturn()
                .getResponse();
            assertThat(answer.getContentAsString()).isEqualTo("{\"map\":1}");
            // The file is sent as an attachment named after the code.
            assertThat(answer.getHeader("Content-Disposition")).isEqualTo("attachment;filename=zz" + uid + ".json");
        } finally {
            Files.delete(file);
            Files.delete(file.getParent());
        }
        // Once the file is gone, the same code is refused with a not-found message.
        assertThat(refused(get("/api/meta/data/geofile").param("code", "zz" + uid)))
            .isEqualTo("编码zz" + uid + "的地图geojson文件不存在");
        // A code containing .. and slashes is refused as invalid.
        assertThat(refused(get("/api/meta/data/geofile").param("code", "../../x"))).isEqualTo("编码../../x不合法");
    }
}
