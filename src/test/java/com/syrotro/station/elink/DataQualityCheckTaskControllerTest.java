/*
 * Drives a data quality check task through its HTTP endpoints against a pushed ETL dataset. The
 * test loads four histories, sets two rules on lab_item and runs the check. It then walks the task
 * through its handling states (accept, resolve, reject, close), sets a leader, pages the task list
 * and deletes the task. The helpers create a task, find its id by paging and read its status pair,
 * so every step is checked through the API. The second test shows that a check run with no rules
 * ends failed.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataQualityCheckTaskControllerTest extends EtlTestSupport {
    private static final String T = "/api/elink/dqc/task";

    private JsonNode task(int id) throws Exception {
        return ok(get(T).param("id", "" + id));
    }

    /**
     * The id comes from a one-row page filtered by project. Each test builds its own project
     * through etl(), so the only task of that project is the one just created.
     */
    private int create(Etl etl) throws Exception {
        ok(post(T), Map.of("projectId", etl.projectId(), "eventId", etl.eventId(), "hospitalId", etl.hospitalId()));
        return ok(post(T + "/page"), Map.of("pageIndex", 1, "pageSize", 1, "query", Map.of("projectId", etl.projectId())))
            .at("/items/0/id").asInt();
    }

    /**
     * Joins the run status and the handling status as "taskStatus/disposeStatus", e.g.
     * "created/fresh", so one assertion covers both.
     */
    private String status(int id) throws Exception {
        JsonNode t = task(id);
        return t.get("taskStatus").asText() + "/" + t.get("disposeStatus").asText();
    }

    @Test
    void aCheckTaskChecksTheHistoriesOfAHospitalAndIsResolvedOnceItsResultsAre() throws Exception {
        // The condition push fills the project's docs with the four histories that the check
        // reads, which is where the later dataTotal of 4 comes from.
        emr(null);
        Etl etl = etl();
        int push = task(etl, "condition_push", Map.of());
        ok(post("/api/elink/task/start").param("taskId", "" + push));
        finished(push);
        String rule = "/api/elink/dqc/rule/";
        // With highValue 9 and threshold 0, a single value above 9 fails the rule. The labs are
        // 5.6, 4.2, 9.1 and 6.3, so only 9.1 of history 2 counts, giving 1 of 4 rows.
        ok(post(rule + "field"), Map.of("projectId", etl.projectId(), "eventId", etl.eventId(), "domainName", "lab_item",
            "fieldName", "VAL", "valueHigh", true, "highValue", "9", "valueHighThreshold", 0));
        // History 4 has no lab rows, so 1 of 4 histories lacks them; that stays within the
        // threshold of 50 and the rule passes.
        ok(post(rule + "table"), Map.of("projectId", etl.projectId(), "eventId", etl.eventId(), "domainName", "lab_item",
            "historyCompleteness", true, "historyCompletenessThreshold", 50));
        // A task without a hospitalId is refused before anything is stored.
        assertThat(refused(post(T), Map.of("projectId", etl.projectId(), "eventId", etl.eventId()))).isEqualTo("医院ID为空");
        int id = create(etl);
        assertThat(status(id)).isEqualTo("created/fresh");

        ok(post(T + "/start").param("taskId", "" + id));
        await(() -> status(id).equals("succeed/fresh"));
        assertThat(task(id).get("dataTotal").asInt()).isEqualTo(4);
        JsonNode results = ok(post(T + "/result/all").param("taskId", "" + id));
        List<String> outcome = new ArrayList<>();
        results.forEach(r -> outcome.add(r.get("name").asText() + " " + r.get("numViolatedRows").asInt() + "/"
            + r.get("numRows").asInt() + " " + r.get("checkStatus").asText()));
        // history 2 has a value above 9; history 4 has no labs
        assertThat(outcome).containsExactlyInAnyOrder("plausibleValueHigh 1/4 FAIL", "measureHistoryCompleteness 1/4 PASS");

        // Resolving needs the state that accept brings about, and even then it is refused while
        // any result is unresolved, so every result id is resolved first.
        assertThat(refused(post(T + "/resolve").param("taskId", "" + id))).isEqualTo("任务非【处理中】状态");
        ok(post(T + "/accept").param("taskId", "" + id));
        assertThat(refused(post(T + "/resolve").param("taskId", "" + id))).isEqualTo("您还有未处理的质检问题，无法进行此操作！");
        List<Integer> resultIds = new ArrayList<>();
        results.forEach(r -> resultIds.add(r.get("id").asInt()));
        ok(post(T + "/result/resolve"), Map.of("resultIds", resultIds, "questionCause", "已核对"));
        ok(post(T + "/resolve").param("taskId", "" + id));
        assertThat(status(id)).isEqualTo("succeed/succeed");
        // After resolve, reject returns the handling status to processing and close ends it, while
        // the run status stays succeed throughout.
        ok(post(T + "/reject").param("taskId", "" + id));
        assertThat(status(id)).isEqualTo("succeed/processing");
        ok(post(T + "/close").param("taskId", "" + id));
        assertThat(status(id)).isEqualTo("succeed/closed");
        assertThat(refused(post(T + "/close").param("taskId", "" + NO_SUCH_ID))).isEqualTo("任务操作失败");

        ok(post(T + "/leader"), Map.of("id", id, "leaderId", "h7" + uid, "leaderName", "李医生"));
        assertThat(refused(post(T + "/leader"), Map.of("id", id, "leaderId", "x"))).isEqualTo("负责人名称为空");
        Map<String, Object> page = Map.of("pageIndex", 1, "pageSize", 5, "query", Map.of("projectId", etl.projectId()));
        // queryType changes which tasks are listed: with 2 this project's task is not among them,
        // with 1 it is, carrying the leader just set.
        assertThat(ok(post(T + "/page").param("queryType", "2"), page).get("total").asInt()).isZero();
        assertThat(ok(post(T + "/page").param("queryType", "1"), page).at("/items/0/leaderName").asText()).isEqualTo("李医生");
        assertThat(refused(post(T + "/page"), Map.of("pageIndex", 1, "pageSize", 5))).isEqualTo("查询参数为空");

        ok(delete(T).param("id", "" + id));
        // The second delete of the same id is refused, which shows the first one removed the task.
        assertThat(refused(delete(T).param("id", "" + id))).isEqualTo("数据操作失败");
    }

    @Test
    void aCheckTaskWithoutRulesFails() throws Exception {
        Etl etl = etl();
        int id = create(etl);
        ok(post(T + "/start").param("taskId", "" + id));
        // With no rules configured, the run ends failed with a stop cause and progress -1 rather
        // than succeeding on zero checks.
        await(() -> task(id).get("taskStatus").asText().equals("failed"));
        assertThat(task(id).get("stopCause").asText()).isEqualTo("未配置任何质检规则，请先配置质检规则！");
        assertThat(task(id).get("progress").asInt()).isEqualTo(-1);
        assertThat(refused(post(T + "/start").param("taskId", "" + NO_SUCH_ID))).isEqualTo("任务操作失败");
    }
}
