/*
 * Runs the xxl-job handlers of ElinkEtlJob on the test thread, each inside a job context that
 * carries the parameter, and checks their effects in the database, the search docs and the
 * recorded Spring events. The ETL monitor takes a created condition push to completion. The global
 * monitor spawns child push tasks for new and updated rows and moves its time bounds. The member
 * job reads regional counts from a local HTTP stub whose URL is set as a parameter. The reset job
 * syncs hospitals from a throwaway business database and publishes change events.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.syrotro.station.elink.job.ElinkEtlJob;
import com.syrotro.station.main.common.event.HospitalNameChangedEvent;
import com.syrotro.station.main.common.event.HospitalRefreshedEvent;
import com.syrotro.station.main.common.event.HospitalSourceCodeChangedEvent;
import com.xxl.job.core.context.XxlJobContext;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.station.core.cache.ParamCache;

/** The xxl-job handlers, called as the executor's job thread calls them: with the job context set. */
@RecordApplicationEvents
class ElinkEtlJobTest extends EtlTestSupport {
    @Autowired
    private ElinkEtlJob job;
    @Autowired
    private ApplicationEvents events;

    /**
     * Sets the context before the handler and clears it in finally, since xxl-job keeps the
     * context per thread. Without the clear, a later call on this thread, or one after a throwing
     * handler, would still see this job id and parameter.
     */
    private static void run(String param, Runnable handler) {
        // The arguments are job id 7, the parameter, no log file name, and shard 0 of 1 in total,
        // so the handler runs as a single unsharded run.
        XxlJobContext.setXxlJobContext(new XxlJobContext(7, param, null, 0, 1));
        try {
            handler.run();
        } finally {
            XxlJobContext.setXxlJobContext(null);
        }
    }

    @Test
    void theEtlJobRunsTheNextConditionPushToItsEnd() throws Exception {
        emr(null);
        Etl etl = etl();
        int id = task(etl, "condition_push", Map.of());
        // each run takes one created push (older ones first), on the job's own thread
        runUntil(() -> {
            run("", job::etlTaskMonitor);
            return !taskRow(id).get("task_status").equals("created");
        });
        // done_count 4 covers all four histories, which the load config reads in pages of three (3
        // + 1).
        assertThat(taskRow(id)).containsEntry("task_status", "succeed").containsEntry("done_count", 4);
        assertThat(docs("mhs", Map.of("projectId", etl.projectId())).get("total").asInt()).isEqualTo(4);
    }

    @Test
    void theMonitorJobPushesNewAndUpdatedRecordsAsChildTasksAndMovesItsBounds() throws Exception {
        emr(null);
        Etl etl = etl();
        int id = task(etl, "emr_data_monitor", Map.of());
        // Used to detect the end of a run: the loop stops once the task's create_left bound
        // differs from this value.
        Object createLeft = taskRow(id).get("create_left");
        // History 5 appears after the task was created, and history 2 gets a recent update_time so
        // that the update pass picks it up.
        jdbc.update("insert into " + EMR + ".h7_visit values (5,'P002','2026-06-01','哮喘',null,'2026-06-01','2026-06-01')");
        jdbc.update("update " + EMR + ".h7_visit set diag = '糖尿病II型', update_time = now() - interval 1 minute where id = 2");
        runUntil(() -> {
            run("", job::etlGlobalMonitor);
            return !taskRow(id).get("create_left").equals(createLeft);
        });
        // the create pass reads from the last create time on (history 4 again, and 5); the update pass history 2
        List<Map<String, Object>> children = jdbc.queryForList("select data_fetch, total_count, task_status from"
            + " etl_transform_task where remark like ? order by data_fetch", "由任务[id:" + id + "]创建%");
        assertThat(children.toString()).isEqualTo("[{data_fetch=add, total_count=2, task_status=succeed},"
            + " {data_fetch=update, total_count=1, task_status=succeed}]");
        // After spawning its children, the monitor task is back in created and ready for another
        // run; the test cancels it at the end.
        assertThat(taskRow(id)).containsEntry("task_status", "created");
        JsonNode mhs = docs("mhs", Map.of("projectId", etl.projectId())).get("items");
        // uniqueSource holds the history id: 4 and 5 come from the add child and 2 from the update
        // child.
        assertThat(mhs.findValuesAsText("uniqueSource")).containsExactlyInAnyOrder("2", "4", "5");
        assertThat(mhs.findValuesAsText("DIAG")).contains("糖尿病II型", "哮喘");
        ok(put("/api/elink/task/cancel").param("id", "" + id));
    }

    @Test
    void theMemberJobStoresTheCountsOfTheRegionsOfTheHospitalsFromTheConfiguredUrl() throws Exception {
        hospital("h7成员医院");
        // A fresh base per run keeps these counts distinct from the rows of earlier runs, since
        // the database is kept between runs.
        int base = (int) (System.nanoTime() % 100_000);
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/count", exchange -> {
            calls.incrementAndGet();
            String query = java.net.URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            // The stub's count is base plus the number of query parts, less one when the query
            // ends in an empty province=. For example, "province=" alone gives base + 0, while a
            // query of three parts gives base + 3, which the assertions expect under the area key.
            int depth = query.split("&").length - (query.endsWith("province=") ? 1 : 0);
            // trauma_count is sent as the string "7" and is expected back as the stored number 7.
            byte[] body = ("{\"status\":1,\"data\":{\"count\":\"" + (base + depth) + "\",\"trauma_count\":\"7\","
                + "\"senior_trauma_count\":3}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/count";
            // The job reads its URL from ParamCache, so the test sets the parameter through the
            // API and waits until the cache holds it before running the job.
            ok(post("/api/main/param"), Map.of("name", "联盟成员数量接口", "code", "ctrta_hospital_count_url", "value", url));
            await(() -> url.equals(ParamCache.getValue("ctrta_hospital_count_url")));
            run("", job::hospitalMemberJobHandler);
            // Each region key joins the names down the hierarchy (province, city, area), and each
            // level gets one more than the level above it.
            Map<String, Object> counts = Map.of("中国", base, "北京市", base + 1, "北京市北京市", base + 2,
                "北京市北京市东城区", base + 3);
            counts.forEach((region, count) -> assertThat(jdbc.queryForMap("select member_count, trauma_count, senior_count"
                + " from sys_hospital_member_count where region_key = ?", region))
                .containsEntry("member_count", count).containsEntry("trauma_count", 7).containsEntry("senior_count", 0));
            // unchanged national counts end the run after the first call
            int before = calls.get();
            run("", job::hospitalMemberJobHandler);
            assertThat(calls.get()).isEqualTo(before + 1);
        } finally {
            server.stop(0);
        }
        // with the service gone the run fails and the stored counts stay
        assertThatThrownBy(() -> run("", job::hospitalMemberJobHandler)).hasMessage("从联盟获取成员单位数量失败");
        assertThat(jdbc.queryForObject("select member_count from sys_hospital_member_count where region_key = '中国'",
            Integer.class)).isEqualTo(base);
    }

    @Test
    void theResetJobSyncsTheHospitalsOfTheBusinessDatabaseAndPublishesTheirChanges() throws Exception {
        // Name of the business database the reset job reads, unique to this test object through
        // uid.
        String boss = "emr_h7_b" + uid;
        int renamed = hospital("h7同步");
        // 50 past the largest hospital id, so no hospital with this id exists before the sync.
        int fresh = jdbc.queryForObject("select max(id) from sys_hospital", Integer.class) + 50;
        jdbc.execute("drop database if exists " + boss);
        jdbc.execute("create database " + boss);
        try {
            jdbc.execute("create table " + boss + ".hospital (id int primary key, pid int, title varchar(100),"
                + " hospital_level int, stype int, htype int, lat varchar(20), lng varchar(20), product_sec_enabled tinyint,"
                + " product_ng_enabled tinyint, service_start_time datetime, service_end_time datetime, prov_name varchar(50),"
                + " prov_code varchar(20), city_name varchar(50), city_code varchar(20), area_name varchar(50),"
                + " area_code varchar(20), is_union tinyint)");
            // The shared row shape takes id, title, htype, product_ng_enabled and is_union. The
            // first row is the existing hospital under a new name with ng 1 and union 1; the
            // second is a new hospital with ng 0 and union 0.
            String values = "(?,0,?,3,2,?,'39.9','116.4',0,?,null,null,'北京市','110000','北京市','110000','东城区','110101',?)";
            jdbc.update("insert into " + boss + ".hospital values " + values + "," + values, renamed, "h7改名" + uid, 2, 1, 1,
                fresh, "h7新增" + uid, 3, 0, 0);
            register(boss);
            // The parameter has four parts split on '#': two database names, the project ids 11
            // and 12 that end up on the name change event, and 13 that ends up on the source code
            // event.
            run(boss + "#" + boss + "#11,12#13", job::hospitalResetJobHandler);

            // Here is_union 1 gives is_test 0, while the new hospital with is_union 0 gets is_test
            // 1.
            assertThat(jdbc.queryForMap("select title, product_ng_enabled, is_test, city_code from sys_hospital where id = ?",
                renamed).toString()).isEqualTo("{title=h7改名" + uid + ", product_ng_enabled=1, is_test=0, city_code=110100}");
            assertThat(jdbc.queryForMap("select title, is_test from sys_hospital where id = ?", fresh).toString())
                .isEqualTo("{title=h7新增" + uid + ", is_test=1}");
            assertThat(jdbc.queryForList("select hospital_id from sys_hospital_feature where feature = 1", Integer.class))
                .containsExactly(fresh);
            assertThat(events.stream(HospitalRefreshedEvent.class).count()).isEqualTo(1);
            HospitalNameChangedEvent named = events.stream(HospitalNameChangedEvent.class).findFirst().orElseThrow();
            // The name event carries the projects of the third part and the renamed hospital; the
            // source code event carries the projects of the fourth part.
            assertThat(List.of(named.getProjectIds(), named.getHospitalIds())).containsExactly(List.of(11, 12), List.of(renamed));
            HospitalSourceCodeChangedEvent ng = events.stream(HospitalSourceCodeChangedEvent.class).findFirst().orElseThrow();
            assertThat(List.of(ng.getProjectIds(), ng.getHospitalIds())).containsExactly(List.of(13), List.of(renamed));

            // a second run changes nothing but refreshes; a parameter without the four parts fails the run
            run(boss + "#" + boss + "#11#13", job::hospitalResetJobHandler);
            assertThat(events.stream(HospitalNameChangedEvent.class).count()).isEqualTo(1);
            assertThat(events.stream(HospitalRefreshedEvent.class).count()).isEqualTo(2);
            // The handler takes the parts by position, so a parameter with only two parts throws
            // ArrayIndexOutOfBoundsException.
            assertThatThrownBy(() -> run(boss + "#" + boss, job::hospitalResetJobHandler))
                .isInstanceOf(ArrayIndexOutOfBoundsException.class);
        } finally {
            // Dropped in finally, so a failing assertion still removes the business database.
            jdbc.execute("drop database if exists " + boss);
        }
    }
}
