/*
 * Tests the mapping rule endpoints for scripts, domains and fields, which are kept per hospital
 * config. It covers linking rules across hospitals, the DSL built from the rules, copying between
 * configs, and how script changes reach the compiled project scripts. The first test builds
 * hospital A's rules and links hospital B's rules to A's rule ids, found with idOf. It then checks
 * that changing A's rule shows through the link, renders the DSL, copies A to B and deletes B's
 * rules. The second test polls ProjectProcessScriptSupport with await until the compiled scripts
 * reflect each change.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.elink.process.ProjectProcessScriptSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MappingRulesControllerTest extends ElinkTestSupport {
    /**
     * Hospital ids of the two configs the first test links and copies between; a third config uses
     * hospital 13.
     */
    private static final int A = 11;
    private static final int B = 12;

    /**
     * Read directly to see which compiled scripts the project currently has.
     */
    @Autowired
    private ProjectProcessScriptSupport scriptSupport;

    /**
     * Set at the start of each test and read by rule() and all().
     */
    private int projectId;
    private int eventId;

    /**
     * Request body of projectId, eventId and hospitalId plus keyValues read as name, value pairs.
     * For example, rule(A, "domainName", "mh_info") gives those three entries plus domainName. It
     * is copied into a HashMap because Map.of cannot take put.
     */
    private Map<String, Object> rule(int hospitalId, Object... keyValues) {
        Map<String, Object> rule = new HashMap<>(Map.of("projectId", projectId, "eventId", eventId, "hospitalId", hospitalId));
        for (int i = 0; i < keyValues.length; i += 2) {
            rule.put((String) keyValues[i], keyValues[i + 1]);
        }
        return rule;
    }

    /** The id of the rule of the hospital whose key has the value. */
    private static int idOf(JsonNode rules, int hospitalId, String key, String value) {
        // The first match wins; if nothing matches, the test fails with the key, the value and the
        // whole list.
        for (JsonNode r : rules) {
            if (r.get("hospitalId").asInt() == hospitalId && value.equals(r.get(key).asText())) {
                return r.get("id").asInt();
            }
        }
        throw new AssertionError(key + "=" + value + " not in " + rules);
    }

    /**
     * Posts to the linked endpoint of kind (script, domain or field) and collects the hospitalId
     * of each returned entry.
     */
    private List<Integer> linkedHospitals(String kind, int scriptId) throws Exception {
        List<Integer> ids = new ArrayList<>();
        ok(post("/api/elink/mapping/" + kind + "/linked").param("scriptId", "" + scriptId))
            .forEach(h -> ids.add(h.get("hospitalId").asInt()));
        return ids;
    }

    /**
     * All rules of a hospital's config, grouped under scriptProcesses, domainMappings and
     * fieldMappings.
     */
    private JsonNode all(int hospitalId) throws Exception {
        return ok(post("/api/elink/mapping/all"), rule(hospitalId));
    }

    @Test
    void rulesAreKeptPerHospitalSharedByLinkedHospitalsTurnedIntoDslAndCopied() throws Exception {
        // releasedProject returns the project id, then the event id.
        int[] pe = releasedProject("h6t");
        projectId = pe[0];
        eventId = pe[1];
        int a = mappingConfig(projectId, eventId, A, "h6t");
        int b = mappingConfig(projectId, eventId, B, "h6t");
        // c has a different disease type from a and b; copying a into c is refused further down.
        int c = mappingConfig(projectId, eventId, 13, "h6t_other");
        // Each scriptInfo call stores Groovy source and returns its id for use as a scriptId. diag
        // calls upper through _cs and appends the suffix set by param.
        int common = scriptInfo("def upper(String s) { s?.toUpperCase() }");
        int param = scriptInfo("suffix = '-" + uid + "'");
        int pre = scriptInfo("def process(Map data) { data.h6t_visit != null }");
        int pre2 = scriptInfo("def process(Map data) { true }");
        int diag = scriptInfo("def map(Map data) { _cs.upper(data.h6t_visit.diag) + etl.config.suffix }");
        int lab = scriptInfo("def map(Map data) { data.h6t_lab.collect { [ITEM: it.item, VAL: it.val] } }");
        int lab2 = scriptInfo("def map(Map data) { [] }");

        // scripts: a hospital's process may link to another's and then follows its script
        ok(post("/api/elink/mapping/script"), rule(A, "scriptType", "COMMON_FUNC", "scriptId", common, "processType", 2));
        ok(post("/api/elink/mapping/script"), rule(A, "scriptType", "CONFIG_PARAM", "scriptId", param, "processType", 2));
        ok(post("/api/elink/mapping/script"), rule(A, "scriptType", "PRE_SCRIPT", "scriptId", pre, "processType", 2));
        // A's PRE_SCRIPT rule id, found in the project's script list, is what B links to through
        // linkedId.
        int preA = idOf(ok(post("/api/elink/mapping/script/list"), Map.of("projectId", projectId)), A, "scriptType", "PRE_SCRIPT");
        ok(post("/api/elink/mapping/script"), rule(B, "scriptType", "PRE_SCRIPT", "scriptId", pre, "linkedId", preA, "processType", 2));
        // A rule without hospitalId, and a list request without projectId, are refused.
        assertThat(refused(post("/api/elink/mapping/script"), Map.of("projectId", projectId, "eventId", eventId)))
            .isEqualTo("医院ID为空");
        assertThat(refused(post("/api/elink/mapping/script/list"), Map.of())).isEqualTo("项目ID为空");
        // Only A's own rule is offered for linking, not B's linked one.
        assertThat(ok(post("/api/elink/mapping/script/linkable"), Map.of("projectId", projectId, "eventId", eventId,
            "scriptType", "PRE_SCRIPT")).findValuesAsText("id")).containsExactly("" + preA);
        assertThat(linkedHospitals("script", pre)).containsExactlyInAnyOrder(A, B);
        // Changing A's script to pre2 moves B with it, since B follows A through the link.
        ok(put("/api/elink/mapping/script"), Map.of("id", preA, "scriptId", pre2));
        assertThat(linkedHospitals("script", pre2)).containsExactlyInAnyOrder(A, B);
        // Updating an unknown rule id is refused.
        assertThat(refused(put("/api/elink/mapping/script"), Map.of("id", NO_SUCH_ID, "scriptId", pre)))
            .isEqualTo("需要更新的数据不存在");

        // domains: table domains built from field mappings, a script domain shared by two hospitals
        ok(post("/api/elink/mapping/domain"), rule(A, "domainName", "patient_info", "mappingType", 1));
        ok(post("/api/elink/mapping/domain"), rule(A, "domainName", "mh_info", "mappingType", 1));
        ok(post("/api/elink/mapping/domain"), rule(A, "domainName", "lab_item", "mappingType", 2, "scriptId", lab));
        // labA is taken from A's domain list and becomes B's linkedId.
        int labA = idOf(ok(post("/api/elink/mapping/domain/list"), rule(A)), A, "domainName", "lab_item");
        ok(post("/api/elink/mapping/domain"), rule(B, "domainName", "lab_item", "mappingType", 2, "scriptId", lab, "linkedId", labA));
        // A domain rule without eventId is refused.
        assertThat(refused(post("/api/elink/mapping/domain"), Map.of("projectId", projectId, "hospitalId", A)))
            .isEqualTo("事件ID为空");
        // Only A's lab_item rule is offered for linking.
        assertThat(ok(post("/api/elink/mapping/domain/linkable"), Map.of("projectId", projectId, "eventId", eventId,
            "domainName", "lab_item")).findValuesAsText("id")).containsExactly("" + labA);
        // Switching A to lab2 shows both hospitals under lab2; lab is then set back, so the DSL
        // and the copy below use lab.
        ok(put("/api/elink/mapping/domain"), rule(A, "id", labA, "domainName", "lab_item", "mappingType", 2, "scriptId", lab2));
        assertThat(linkedHospitals("domain", lab2)).containsExactlyInAnyOrder(A, B);
        ok(put("/api/elink/mapping/domain"), rule(A, "id", labA, "domainName", "lab_item", "mappingType", 2, "scriptId", lab));
        // Updating an unknown domain rule id is refused.
        assertThat(refused(put("/api/elink/mapping/domain"), rule(A, "id", NO_SUCH_ID))).isEqualTo("需要更新的数据不存在");

        // fields: columns, a script field shared by two hospitals, and a field the release does not have
        ok(post("/api/elink/mapping/field"), rule(A, "domainName", "patient_info", "fieldName", "NAME", "mappingType", 1,
            "tableName", "h6t_patient", "columnName", "name"));
        // IN_DATE maps to a column, and DIAG below maps through the diag script.
        ok(post("/api/elink/mapping/field"), rule(A, "domainName", "mh_info", "fieldName", "IN_DATE", "mappingType", 1,
            "tableName", "h6t_visit", "columnName", "in_date"));
        ok(post("/api/elink/mapping/field"), rule(A, "domainName", "mh_info", "fieldName", "DIAG", "mappingType", 2, "scriptId", diag));
        // GONE is stored even though the DSL must later leave it out.
        ok(post("/api/elink/mapping/field"), rule(A, "domainName", "mh_info", "fieldName", "GONE", "mappingType", 1,
            "tableName", "h6t_visit", "columnName", "id"));
        // All three mh_info fields are listed, GONE included.
        JsonNode mhFields = ok(post("/api/elink/mapping/field/list"), rule(A, "domainName", "mh_info"));
        assertThat(mhFields.findValuesAsText("fieldName")).containsExactlyInAnyOrder("IN_DATE", "DIAG", "GONE");
        int diagA = idOf(mhFields, A, "fieldName", "DIAG");
        // B's DIAG links to A's DIAG rule.
        ok(post("/api/elink/mapping/field"), rule(B, "domainName", "mh_info", "fieldName", "DIAG", "mappingType", 2,
            "scriptId", diag, "linkedId", diagA));
        // Listing fields without domainName is refused.
        assertThat(refused(post("/api/elink/mapping/field/list"), rule(A))).isEqualTo("分组域名为空");
        assertThat(ok(post("/api/elink/mapping/field/linkable"), rule(A, "domainName", "mh_info", "fieldName", "DIAG"))
            .findValuesAsText("id")).containsExactly("" + diagA);
        // Same swap and restore as for domains: with lab2 on A both hospitals show under it, then
        // diag is put back.
        ok(put("/api/elink/mapping/field"), rule(A, "id", diagA, "domainName", "mh_info", "fieldName", "DIAG",
            "mappingType", 2, "scriptId", lab2));
        assertThat(linkedHospitals("field", lab2)).containsExactlyInAnyOrder(A, B);
        ok(put("/api/elink/mapping/field"), rule(A, "id", diagA, "domainName", "mh_info", "fieldName", "DIAG",
            "mappingType", 2, "scriptId", diag));
        assertThat(refused(put("/api/elink/mapping/field"), rule(A, "id", NO_SUCH_ID))).isEqualTo("需要更新的数据不存在");

        // A has three script rules, three domains and four fields, GONE counted.
        JsonNode allA = all(A);
        assertThat(allA.get("scriptProcesses").findValuesAsText("scriptType"))
            .containsExactlyInAnyOrder("COMMON_FUNC", "CONFIG_PARAM", "PRE_SCRIPT");
        assertThat(allA.get("domainMappings").size()).isEqualTo(3);
        assertThat(allA.get("fieldMappings").size()).isEqualTo(4);

        // the DSL of the config: the released domains and fields only
        String dsl = ok(post("/api/elink/mapping/dsl").param("configId", "" + a)).asText();
        // Checks a marker of each section: common functions, config params, the pre script, a
        // column field, a script field and a script domain.
        assertThat(dsl).contains("def _cs = new CS_", "config {\nsuffix = '-" + uid + "'\n}", "pre { etl ->",
            "'NAME': new FieldMappingSimple('h6t_patient', 'name')", "'DIAG': new FieldMapping() {",
            "domain('lab_item') { etl ->\n  new DomainMapping() {").doesNotContain("GONE");
        // An unknown configId is refused.
        assertThat(refused(post("/api/elink/mapping/dsl").param("configId", "" + NO_SUCH_ID))).isEqualTo("项目配置不存在");

        // copying adds what the target lacks: script types it has not, domains and released fields
        List<String> types = List.of("fieldMapping", "domainMapping", "scriptProcess");
        // B already has a linked PRE_SCRIPT, lab_item domain and DIAG field. The copy adds the
        // rest, and B's fields come to NAME, IN_DATE and DIAG, without GONE.
        ok(post("/api/elink/mapping/copy"), Map.of("sourceId", a, "targetId", b, "types", types));
        JsonNode allB = all(B);
        assertThat(allB.get("scriptProcesses").findValuesAsText("scriptType"))
            .containsExactlyInAnyOrder("COMMON_FUNC", "CONFIG_PARAM", "PRE_SCRIPT");
        assertThat(allB.get("domainMappings").findValuesAsText("domainName"))
            .containsExactlyInAnyOrder("patient_info", "mh_info", "lab_item");
        assertThat(allB.get("fieldMappings").findValuesAsText("fieldName"))
            .containsExactlyInAnyOrder("NAME", "IN_DATE", "DIAG");
        // Copied fields come back with linkedId -1, while B's own DIAG keeps its link to diagA.
        assertThat(allB.get("fieldMappings").findValuesAsText("linkedId")).containsOnly("-1", "" + diagA);
        // A second copy adds nothing, so B still has three fields.
        ok(post("/api/elink/mapping/copy"), Map.of("sourceId", a, "targetId", b, "types", types));
        assertThat(all(B).get("fieldMappings").size()).isEqualTo(3);
        // Copying to c is refused because the configs' sources differ; a missing or unknown
        // targetId is also refused.
        assertThat(refused(post("/api/elink/mapping/copy"), Map.of("sourceId", a, "targetId", c, "types", types)))
            .isEqualTo("源配置与目标配置的数据源不一致");
        assertThat(refused(post("/api/elink/mapping/copy"), Map.of("sourceId", a, "types", types))).isEqualTo("目标配置ID为空");
        assertThat(refused(post("/api/elink/mapping/copy"), Map.of("sourceId", a, "targetId", NO_SUCH_ID, "types", types)))
            .isEqualTo("目标配置不存在");

        // Deleting one rule of each kind from B leaves 2 scripts, 2 domains and 2 fields.
        ok(delete("/api/elink/mapping/script").param("id", "" + idOf(allB.get("scriptProcesses"), B, "scriptType", "CONFIG_PARAM")));
        ok(delete("/api/elink/mapping/domain").param("id", "" + idOf(allB.get("domainMappings"), B, "domainName", "mh_info")));
        ok(delete("/api/elink/mapping/field").param("id", "" + idOf(allB.get("fieldMappings"), B, "fieldName", "NAME")));
        allB = all(B);
        assertThat(allB.get("scriptProcesses").size()).isEqualTo(2);
        assertThat(allB.get("domainMappings").size()).isEqualTo(2);
        assertThat(allB.get("fieldMappings").size()).isEqualTo(2);
    }

    @Test
    void globalScriptChangesAndBuildsRecompileTheProjectScripts() throws Exception {
        projectId = project("ALL", 0);
        // No event is created here: rule() sends eventId -1, and the rule below also uses hospital
        // -1.
        eventId = -1;
        // Before any rule is added, the project has no EVENT_VALIDATE script.
        assertThat(scriptSupport.scriptItemsByType("EVENT_VALIDATE", projectId, null, null)).isEmpty();

        // validate returns an empty list when patient_info is present, otherwise a list holding
        // uid.
        int validate = scriptInfo("static List validate(Map source) { source.patient_info ? [] : ['" + uid + "'] }");
        ok(post("/api/elink/mapping/script"), rule(-1, "scriptType", "EVENT_VALIDATE", "scriptId", validate, "processType", 1));
        // Polls until the compiled script appears; it is found even when queried with 5 and 6 as
        // the last two arguments.
        await(() -> scriptSupport.scriptItemsByType("EVENT_VALIDATE", projectId, 5, 6).size() == 1);
        // Keeps the compiled class for comparison after the build.
        Class<?> compiled = scriptSupport.scriptItemsByType("EVENT_VALIDATE", projectId, null, null).get(0).clazz();

        // The await passes only once a different Class object comes back, which shows the build
        // recompiled the script.
        ok(post("/api/elink/mapping/script/build").param("projectId", "" + projectId));
        await(() -> scriptSupport.scriptItemsByType("EVENT_VALIDATE", projectId, null, null).get(0).clazz() != compiled);

        // The project's only script rule, the one added above.
        int id = ok(post("/api/elink/mapping/script/list"), Map.of("projectId", projectId)).at("/0/id").asInt();
        ok(delete("/api/elink/mapping/script").param("id", "" + id));
        // After the rule is deleted, the compiled list becomes empty.
        await(() -> scriptSupport.scriptItemsByType("EVENT_VALIDATE", projectId, null, null).isEmpty());
    }
}
