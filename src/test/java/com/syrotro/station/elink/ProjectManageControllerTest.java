/*
 * Exercises the manage endpoints for a project's OpenSearch index: refresh, reindex, resync, the
 * reposts, hospital rename, drop, task tracking and the access check. projectWithDocs builds a
 * released project holding two patients and stores the project and hospital ids in fields, which
 * call, progress, ran and hospNamesAre then read. For that reason it must run first in each test.
 * ran waits for work handed to the elink task executor by watching the executor's completed-task
 * count together with the progress endpoint. rename changes the hospital's title and reloads
 * HospitalLocalCache, so that later post-processes pick up the new name.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.main.cache.HospitalLocalCache;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.station.core.cache.utils.CacheUtil;
import org.station.core.config.BasicConfig;

class ProjectManageControllerTest extends EtlTestSupport {
    /**
     * Base path shared by every manage endpoint called here.
     */
    private static final String M = "/api/elink/manage";

    @Autowired
    private BasicConfig basicConfig;
    @Autowired
    private ThreadPoolTaskExecutor elinkTaskExecutor;

    /**
     * Set by projectWithDocs; every helper sends it as the projectId parameter.
     */
    private int projectId;
    private int hospitalId;

    /** A released project (patient_info, mh_info) with two patients of one history each; returns the event id. */
    private int projectWithDocs() throws Exception {
        projectId = project("ALL", 0);
        keyedDomain(projectId, "patient_info", 1, "PAT_ID", "PAT_ID:KEYWORD");
        keyedDomain(projectId, "mh_info", 4, "VISIT_NO", "VISIT_NO:KEYWORD");
        // The disease type is suffixed with uid, so events from different runs do not share a
        // type.
        ok(post("/api/meta/project/event"), Map.of("projectId", projectId, "name", "住院", "diseaseType", "h7_" + uid,
            "main", true, "enabled", 1, "position", 1));
        release(projectId);
        int eventId = ok(get("/api/meta/project/event/list").param("projectId", "" + projectId)).at("/0/id").asInt();
        hospitalId = hospital("h7管理医院");
        // Patients A and B each get one history (A1 and B1), which makes four index documents: two
        // patient docs and two mh_info docs.
        for (String id : List.of("A", "B")) {
            String rootId = ok(post("/api/elink/index/doc/patient"), Map.of("projectId", projectId, "hospitalId", hospitalId,
                "docs", Map.of("patient_info", Map.of("PAT_ID", id)))).get("rootId").asText();
            ok(post("/api/elink/index/doc/mh"), Map.of("projectId", projectId, "eventId", eventId, "hospitalId", hospitalId,
                "rootId", rootId, "docs", Map.of("mh_info", Map.of("VISIT_NO", id + "1"))));
        }
        return eventId;
    }

    /**
     * Posts to a manage path for the current project and returns the answer as text.
     */
    private String call(String path) throws Exception {
        return ok(post(M + path).param("projectId", "" + projectId)).asText();
    }

    /**
     * Progress of the project's running index task; the assertions read null as "no run" and -1 as
     * "a cancelled run".
     */
    private JsonNode progress() throws Exception {
        return ok(post(M + "/index/progress").param("projectId", "" + projectId));
    }

    /** Calls an endpoint whose run goes to the elink task executor; waits until the run is done. */
    private JsonNode ran(MockHttpServletRequestBuilder request, Object body) throws Exception {
        // The count is taken before the request, so the wait passes only when a task has completed
        // after this call; also requiring a null progress keeps the wait going while the project
        // is still marked busy.
        long done = elinkTaskExecutor.getThreadPoolExecutor().getCompletedTaskCount();
        JsonNode answer = ok(request.param("projectId", "" + projectId), body);
        await(() -> elinkTaskExecutor.getThreadPoolExecutor().getCompletedTaskCount() > done && progress().isNull());
        return answer;
    }

    /** Renames the hospital and refreshes the local hospital cache the post-processes read. */
    private String rename(String title) throws Exception {
        // The uid suffix gives each rename a title that differs from every earlier one, so a stale
        // name cannot pass hospNamesAre.
        ok(put("/api/main/hospital/update"), Map.of("id", hospitalId, "title", title + uid));
        // The post-processes read hospital names from this cache, so without the reload they would
        // still see the old title.
        HospitalLocalCache.init();
        return title + uid;
    }

    /**
     * True only when exactly two mh_info hits are found and both carry the given name.
     */
    private boolean hospNamesAre(String name) throws Exception {
        return searchIndex(projectId, "domainName:mh_info").findValuesAsText("hospName").equals(List.of(name, name));
    }

    @Test
    void theIndexOfAProjectIsRebuiltResyncedRepostedAndDropped() throws Exception {
        int eventId = projectWithDocs();
        call("/index/refresh");
        // refresh builds the index mapping, which then lists the PAT_ID key field.
        assertThat(ok(get(M + "/index/mapping").param("projectId", "" + projectId)).asText()).contains("\"PAT_ID\"");

        // a run marks the project as busy: other runs and the drop are refused; cancel marks the run
        Cache runs = CacheUtil.getCache("PROJECT:INDEX");
        // An entry P<projectId> in the PROJECT:INDEX cache is what marks the project busy, so
        // putting one by hand acts as a running task without starting one.
        runs.put("P" + projectId, 0);
        for (String path : List.of("/index/reindex", "/index/resync", "/index/drop", "/index/repostroot")) {
            assertThat(refused(post(M + path).param("projectId", "" + projectId))).isEqualTo("项目索引任务执行中");
        }
        call("/index/cancel");
        // Cancelling sets the busy entry to -1, and progress reports that value.
        assertThat(progress().asInt()).isEqualTo(-1);
        // Evicting the entry ends the simulated run, so the calls below are accepted.
        runs.evict("P" + projectId);
        // without a run there is nothing to cancel, and nothing is left behind
        call("/index/cancel");
        assertThat(progress().isNull()).isTrue();

        // reindex builds the project's OpenSearch index again from the stored docs
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(searchUrl + "/"
            + definitionFactory.getByProject(projectId).indexName())).DELETE().build(), HttpResponse.BodyHandlers.ofString());
        // Deleting the whole index directly in OpenSearch leaves nothing to search, so the four
        // hits found afterwards can only have been rebuilt from the stored docs.
        assertThat(searchIndex(projectId, "*:*").size()).isZero();
        ran(post(M + "/index/reindex"), null);
        assertThat(searchIndex(projectId, "*:*").size()).isEqualTo(4);
        // resync writes each patient's stored docs again
        for (JsonNode hit : searchIndex(projectId, "domainName:mh_info")) {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(searchUrl + "/" + hit.get("_index").asText()
                + "/_doc/" + hit.get("_id").asText())).DELETE().build(), HttpResponse.BodyHandlers.ofString());
        }
        assertThat(searchIndex(projectId, "*:*").size()).isEqualTo(2);
        ran(post(M + "/index/resync"), null);
        assertThat(searchIndex(projectId, "*:*").size()).isEqualTo(4);

        // reposts run the post-processes again, of the events (all or of hospitals) and of the patients
        String first = rename("h7新名");
        // Without hospitalIds the repost covers every hospital of the event; the second repost
        // limits it to this hospital, and each must write the name set just before it.
        ran(post(M + "/index/repostevent").param("eventId", "" + eventId), null);
        assertThat(hospNamesAre(first)).isTrue();
        String second = rename("h7又名");
        ran(post(M + "/index/repostevent").param("eventId", "" + eventId).param("hospitalIds", "" + hospitalId), null);
        assertThat(hospNamesAre(second)).isTrue();
        // The patient repost is only checked to finish and to leave the project idle.
        ran(post(M + "/index/repostroot"), null);

        // a repost by query is recorded as a task
        Map<String, Object> base = new HashMap<>(Map.of("projectId", projectId, "eventId", eventId));
        String third = rename("h7三名");
        // The repost by query answers with a task id; the expected progress of 2 matches the two
        // histories the event holds.
        int taskId = ran(post(M + "/index/reposteventbyquery"), Map.of("base", base)).asInt();
        assertThat(ok(post(M + "/task/progress").param("taskId", "" + taskId)).asInt()).isEqualTo(2);
        assertThat(hospNamesAre(third)).isTrue();
        // This project has only the one task, so it is the first item listed.
        JsonNode tasks = ok(post(M + "/tasks"), Map.of("pageIndex", 1, "pageSize", 5, "query", Map.of("projectId", projectId)));
        assertThat(tasks.at("/items/0/taskStatus").asText()).isEqualTo("succeed");
        assertThat(tasks.at("/items/0/taskType").asText()).isEqualTo("event_post_process_by_query");
        // Cancelling a finished task is accepted, while an unknown task id is refused for both
        // cancel and progress.
        ok(post(M + "/task/cancel").param("taskId", "" + taskId));
        assertThat(refused(post(M + "/task/cancel").param("taskId", "" + NO_SUCH_ID))).isEqualTo("数据更新失败");
        assertThat(refused(post(M + "/task/progress").param("taskId", "" + NO_SUCH_ID))).isEqualTo("任务不存在");
        // A task listing without a query and a repost by query without projectId are both refused.
        assertThat(refused(post(M + "/tasks"), Map.of("pageIndex", 1, "pageSize", 5))).isEqualTo("查询条件为空");
        assertThat(refused(post(M + "/index/reposteventbyquery"), Map.of("base", Map.of("eventId", eventId))))
            .isEqualTo("项目ID为空");

        // renaming a hospital in the index rewrites its name in the project's histories
        String fourth = rename("h7四名");
        // The hospital rename is not routed through ran, so the new name is polled until it
        // reaches both histories.
        ok(post(M + "/index/hospitalrename").param("projectId", "" + projectId).param("hospitalIds", "" + hospitalId));
        await(() -> hospNamesAre(fourth));

        // BasicConfig is a shared bean, so the flag is restored in finally; while it is false,
        // both drop and reindex are refused.
        basicConfig.setDropIndexEnable(false);
        try {
            assertThat(refused(post(M + "/index/drop").param("projectId", "" + projectId))).isEqualTo("禁止删除索引");
            assertThat(refused(post(M + "/index/reindex").param("projectId", "" + projectId))).isEqualTo("禁止重置索引");
        } finally {
            basicConfig.setDropIndexEnable(true);
        }
        // After the drop, the doc statistics of the project list no hospital terms.
        call("/index/drop");
        assertThat(ok(get("/api/elink/index/doc/stat").param("projectId", "" + projectId).param("terms", "hospital"))
            .get("hospital").size()).isZero();
    }

    @Test
    void aReleaseRefreshesTheIndexMappingAndOnlyDatabaseManagersAdministerIt() throws Exception {
        projectWithDocs();
        // A NUMBER_INT field is added to mh_info after the first release, and the next release
        // must carry it into the index mapping.
        ok(post("/api/meta/project/field"), Map.of("projectId", projectId, "domainName", "mh_info", "name", "H7_NEW",
            "label", "新字段", "dataType", "NUMBER_INT", "position", 2));
        // release versions are stamped to the second: a release within the same second is no new version
        Thread.sleep(1000);
        release(projectId);
        // The mapping shows that a NUMBER_INT field is indexed as type long.
        assertThat(ok(get(M + "/index/mapping").param("projectId", "" + projectId)).asText())
            .contains("\"H7_NEW\":{\"type\":\"long\"}");

        // A role with clientType 2 and a member holding it give a token for a user who is not a
        // database manager.
        int role = ok(post("/api/main/project/role"), Map.of("projectId", projectId, "name", "h7角色", "clientType", 2)).asInt();
        // The base-36 nanoTime suffix gives each run a user name of its own.
        String name = "h7" + Long.toString(System.nanoTime(), 36);
        ok(post("/api/main/project/user/add"), Map.of("projectId", projectId, "userName", name, "realName", "成员",
            "password", "Pass@123", "roleIds", "" + role));
        String member = token(name, "Pass@123");
        // The request carries the member's token instead of the default one, so the answer holds a
        // refusal message rather than the progress.
        JsonNode answer = call(post(M + "/index/progress").param("projectId", "" + projectId)
            .header("Authorization", "Bearer " + member));
        assertThat(answer.get("msg").asText()).isEqualTo("需要数据库管理员账号");
    }
}
