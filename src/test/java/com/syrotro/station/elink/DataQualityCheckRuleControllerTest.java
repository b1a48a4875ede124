/*
 * Tests the data quality rules of elink in two ways: the rule endpoints, which keep table and
 * field rules per project and event, and the rule classes themselves. The second test builds field
 * and table settings, turns them into DQCheckRule objects, groups them by table in a DQContext and
 * feeds it two events, then reads the violated and total row counts and the pass or fail status of
 * each rule. The helpers build epoch-millisecond dates and records from key/value pairs.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.elink.model.DataQualityCheckField;
import com.syrotro.station.elink.model.DataQualityCheckTable;
import com.syrotro.station.elink.qa.DQCheckResult;
import com.syrotro.station.elink.qa.DQCheckRule;
import com.syrotro.station.elink.qa.DQContext;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.junit.jupiter.api.Test;

class DataQualityCheckRuleControllerTest extends ElinkTestSupport {

    private JsonNode detail(int projectId) throws Exception {
        // Every call here uses event 1, so the detail holds exactly the rules made in this test
        // for its project.
        return ok(post("/api/elink/dqc/rule/detail").param("projectId", "" + projectId).param("eventId", "1"));
    }

    @Test
    void tableAndFieldRulesAreKeptPerProjectEvent() throws Exception {
        int projectId = project("ALL", 0);
        // Two table rules and two field rules are made, on three domains.
        ok(post("/api/elink/dqc/rule/table"), Map.of("projectId", projectId, "eventId", 1, "domainName", "lab_item",
            "historyCompleteness", true, "historyCompletenessThreshold", 10));
        ok(post("/api/elink/dqc/rule/table"), Map.of("projectId", projectId, "eventId", 1, "domainName", "mh_info"));
        ok(post("/api/elink/dqc/rule/field"), Map.of("projectId", projectId, "eventId", 1, "domainName", "patient_info",
            "fieldName", "NAME", "required", true, "requiredThreshold", 0));
        ok(post("/api/elink/dqc/rule/field"), Map.of("projectId", projectId, "eventId", 1, "domainName", "lab_item",
            "fieldName", "VAL", "valueHigh", true, "highValue", "9", "valueHighThreshold", 5));
        // A table rule needs a domain name, and a field rule also needs a field name.
        assertThat(refused(post("/api/elink/dqc/rule/table"), Map.of("projectId", projectId, "eventId", 1)))
            .isEqualTo("分组域名为空");
        assertThat(refused(post("/api/elink/dqc/rule/field"), Map.of("projectId", projectId, "eventId", 1,
            "domainName", "lab_item"))).isEqualTo("字段名为空");

        JsonNode rules = detail(projectId);
        assertThat(rules.get("tables").findValuesAsText("domainName")).containsExactlyInAnyOrder("lab_item", "mh_info");
        assertThat(rules.get("fields").findValuesAsText("fieldName")).containsExactlyInAnyOrder("NAME", "VAL");
        // The first table rule may be either lab_item or mh_info; the update below names lab_item
        // either way, and the check only looks for the new threshold among all tables.
        int table = rules.at("/tables/0/id").asInt();
        int field = rules.get("fields").findParents("fieldName").stream()
            .filter(f -> f.get("fieldName").asText().equals("VAL")).findFirst().orElseThrow().get("id").asInt();

        ok(put("/api/elink/dqc/rule/table"), Map.of("id", table, "projectId", projectId, "eventId", 1,
            "domainName", "lab_item", "historyCompletenessThreshold", 20));
        ok(put("/api/elink/dqc/rule/field"), Map.of("id", field, "projectId", projectId, "eventId", 1,
            "domainName", "lab_item", "highValue", "6"));
        rules = detail(projectId);
        assertThat(rules.get("tables").findValuesAsText("historyCompletenessThreshold")).contains("20");
        assertThat(rules.get("fields").findValuesAsText("highValue")).contains("6");
        assertThat(refused(put("/api/elink/dqc/rule/table"), Map.of("id", NO_SUCH_ID, "projectId", projectId,
            "eventId", 1, "domainName", "x"))).isEqualTo("修改数据失败");
        // Updating a field rule without its domain name is refused even for an existing id.
        assertThat(refused(put("/api/elink/dqc/rule/field"), Map.of("id", field, "projectId", projectId, "eventId", 1)))
            .isEqualTo("分组域名为空");

        ok(delete("/api/elink/dqc/rule/table").param("id", "" + table));
        ok(delete("/api/elink/dqc/rule/field").param("id", "" + field));
        rules = detail(projectId);
        // Two of each were made and one of each deleted: 2 + 2 - 2 = 2.
        assertThat(rules.get("tables").size() + rules.get("fields").size()).isEqualTo(2);
        assertThat(refused(delete("/api/elink/dqc/rule/field").param("id", "" + NO_SUCH_ID))).isEqualTo("数据操作失败");
        assertThat(refused(delete("/api/elink/dqc/rule/table").param("id", "" + NO_SUCH_ID))).isEqualTo("数据操作失败");
    }

    private static long day(String date) {
        // Gives the epoch milliseconds of midnight of the date in the JVM's default time zone.
        return LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static JoinDoc doc(String domainName, Object... keyValues) {
        JoinDoc doc = new JoinDoc();
        doc.setDomainName(domainName);
        // keyValues alternates a String key and its value; an odd count runs past the end of the
        // array and a non-String key fails the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            doc.getContent().put((String) keyValues[i], keyValues[i + 1]);
        }
        return doc;
    }

    private static DataQualityCheckField field(String domainName, String fieldName) {
        DataQualityCheckField f = new DataQualityCheckField();
        f.setDomainName(domainName);
        f.setFieldName(fieldName);
        return f;
    }

    /** The rules of the configured checks run over two events, as the check task runs them. */
    @Test
    void theChecksCountViolatedRecordsAgainstTheirThresholds() {
        DataQualityCheckField gender = field("patient_info", "GENDER");
        // The allowed values are separated by a full-width comma.
        gender.setValueOptions(true);
        gender.setOptionsValue("男，女");
        gender.setValueOptionsThreshold(0);
        DataQualityCheckField val = field("lab_item", "VAL");
        val.setValueLow(true);
        val.setLowValue("1e0");
        val.setValueLowThreshold(0);
        val.setValueHigh(true);
        val.setHighValue("9");
        val.setValueHighThreshold(50);
        val.setRequired(true);
        // The required check of VAL gets a threshold of 101.
        val.setRequiredThreshold(101);
        DataQualityCheckField inDate = field("mh_info", "IN_DATE");
        inDate.setValueLow(true);
        inDate.setLowValue("2026-01-01");
        inDate.setValueLowThreshold(0);
        inDate.setTemporalAfter(true);
        inDate.setTemporalAfterDn("patient_info");
        inDate.setTemporalAfterFn("BIRTH");
        inDate.setTemporalAfterThreshold(100);
        DataQualityCheckField diag = field("mh_info", "DIAG");
        diag.setRequired(true);
        diag.setRequiredThreshold(0);
        diag.setGenderCheck(true);
        diag.setSpecialValue("妊娠");
        diag.setPlausibleGender("女");
        diag.setGenderCheckThreshold(0);
        DataQualityCheckTable lab = new DataQualityCheckTable();
        lab.setDomainName("lab_item");
        // History completeness of lab_item allows up to 50% of events without lab_item records.
        lab.setHistoryCompleteness(true);
        lab.setHistoryCompletenessThreshold(50);

        List<DQCheckRule> rules = new ArrayList<>();
        // Each setting hands its rules to the callback; the table setting does the same.
        List.of(gender, val, inDate, diag).forEach(f -> f.rules(rules::add));
        lab.rules(rules::add);
        // The rules are grouped by their table name before the context is built from them.
        DQContext context = new DQContext(rules.stream().collect(Collectors.groupingBy(DQCheckRule::tableName)));
        // The first event has a patient_info and an mh_info record plus two lab_item records with
        // VAL 0.5 and 10; the second event has no lab_item records at all.
        context.check(new EventDoc(null, doc("patient_info", "GENDER", "男", "BIRTH", day("2000-01-01")),
            doc("mh_info", "IN_DATE", day("2026-02-01"), "DIAG", "妊娠"),
            Map.of("lab_item", List.of(doc("lab_item", "VAL", 0.5), doc("lab_item", "VAL", 10)))));
        // Here BIRTH falls after IN_DATE and DIAG is only a space.
        context.check(new EventDoc(null, doc("patient_info", "GENDER", "女", "BIRTH", day("2026-06-01")),
            doc("mh_info", "IN_DATE", day("2025-12-31"), "DIAG", " "), null));

        Map<String, DQCheckResult> results = new HashMap<>();
        // Table rules have no field name, so the history completeness rule is keyed with "null".
        context.checkResults().forEach(r -> results.put(r.getName() + ":" + r.getFieldName(), r));
        // a threshold above 100 makes no rule
        assertThat(results.keySet()).containsExactlyInAnyOrder("plausibleValueOptions:GENDER", "plausibleValueLow:VAL",
            "plausibleValueHigh:VAL", "plausibleValueLow:IN_DATE", "plausibleTemporalAfter:IN_DATE",
            "isRequired:DIAG", "plausibleGender:DIAG", "measureHistoryCompleteness:null");
        Map<String, String> outcome = new HashMap<>();
        // Each entry reads as violated/total followed by the status, for example "1/2 FAIL".
        results.forEach((k, r) -> outcome.put(k, r.getNumViolatedRows() + "/" + r.getNumRows() + " " + r.getCheckStatus()));
        // The low value 1e0 is read as the number 1, so VAL 0.5 violates it: 1 of 2 records, above
        // threshold 0, FAIL. VAL 10 is above 9: 50%, equal to threshold 50, PASS. The second
        // event's IN_DATE is before both 2026-01-01 and the birth date: 1/2 each, FAIL at 0 and
        // PASS at 100. The blank DIAG counts as missing: 1/2, FAIL. The gender rule only counts
        // records holding the special value: 1 of 1, with gender 男, FAIL. The second event has no
        // lab_item: 1/2 at threshold 50, PASS.
        assertThat(outcome).containsEntry("plausibleValueOptions:GENDER", "0/2 PASS")
            .containsEntry("plausibleValueLow:VAL", "1/2 FAIL")
            .containsEntry("plausibleValueHigh:VAL", "1/2 PASS")
            .containsEntry("plausibleValueLow:IN_DATE", "1/2 FAIL")
            .containsEntry("plausibleTemporalAfter:IN_DATE", "1/2 PASS")
            .containsEntry("isRequired:DIAG", "1/2 FAIL")
            .containsEntry("plausibleGender:DIAG", "1/1 FAIL")
            .containsEntry("measureHistoryCompleteness:null", "1/2 PASS");
        // The description names table, field, limit and threshold.
        assertThat(results.get("plausibleValueHigh:VAL").getDescription()).isEqualTo("lab_item表VAL字段中值大于 9 的记录的数量和百分比.(阈值：50%)");
    }
}
