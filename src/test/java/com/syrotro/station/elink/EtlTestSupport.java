package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.easydoc.index.IndexDefinitionFactory;
import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The ETL setup on top of ElinkTestSupport: an EMR database emr_h7_&lt;uid&gt; (dropped
 * after each test) registered through 003, a released project whose patient and history domains have
 * unique keys, a load config of its own source type and the mapping rules of one hospital.
 */
abstract class EtlTestSupport extends ElinkTestSupport {
    /** The EMR database of a test: its own, since test runs of several checkouts may overlap. */
    protected final String EMR = "emr_h7_" + uid;

    @Autowired
    protected IndexDefinitionFactory definitionFactory;

    /** One hospital's ETL configuration; type is the source (disease) type of the load config. */
    protected record Etl(int projectId, int eventId, int hospitalId, int configId, String type) {
    }

    @AfterEach
    void dropEmr() {
        jdbc.execute("drop database if exists " + EMR);
    }

    /**
     * The EMR database: patients P001-P003; histories 1 (P001), 2 (P002), 3 (P003, hospital code
     * codeOfThree), 4 (P001), where 2 and 3 were created at the same time; labs of 1, 2 and 3.
     * Registered by name through 003 (an instance whose rule is the database's name).
     */
    protected void emr(String codeOfThree) throws Exception {
        jdbc.execute("create database if not exists " + EMR + " default character set utf8mb4");
        jdbc.execute("create table " + EMR + ".h7_patient (pat_id varchar(32) primary key, name varchar(50),"
            + " gender varchar(8))");
        jdbc.execute("create table " + EMR + ".h7_visit (id int primary key, pat_id varchar(32), in_date datetime,"
            + " diag varchar(200), hospital_code varchar(32), create_time datetime, update_time datetime)");
        jdbc.execute("create table " + EMR + ".h7_lab (id int primary key, visit_id int, item varchar(50), val double)");
        jdbc.update("insert into " + EMR + ".h7_patient values ('P001','张三','男'),('P002','李四','女'),('P003','王五','男')");
        jdbc.update("insert into " + EMR + ".h7_visit values (1,'P001','2026-01-05','高血压',null,'2026-01-05','2026-01-06'),"
            + "(2,'P002','2026-02-10','糖尿病',null,'2026-02-10','2026-02-11'),"
            + "(3,'P003','2026-02-10','冠心病',?,'2026-02-10','2026-02-11'),"
            + "(4,'P001','2026-04-01','高血压复诊',null,'2026-04-01','2026-04-02')", codeOfThree);
        jdbc.update("insert into " + EMR + ".h7_lab values (1,1,'GLU',5.6),(2,1,'TC',4.2),(3,2,'GLU',9.1),(4,3,'TC',6.3)");
        register(EMR);
    }

    /** Registers the database through 003 unless it is registered. */
    protected void register(String database) throws Exception {
        JsonNode dbs = ok(get("/api/esource/emrDb/pageList").param("dbDatabase", database).param("status", "1")
            .param("pageIndex", "1").param("pageSize", "50")).get("items");
        for (JsonNode db : dbs) {
            if (database.equals(db.get("dbDatabase").asText())) {
                return;
            }
        }
        int instance = ok(post("/api/esource/instance/add"), Map.of("dbHost", "127.0.0.1", "dbPort", "3306",
            "dbUser", "station", "dbPassword", "station", "instanceRule", database, "remark", "h7 tests")).get("id").asInt();
        ok(post("/api/esource/instance/initInstanceDb").param("id", "" + instance));
    }

    /**
     * A released project (patient_info keyed by PAT_ID, mh_info keyed by VISIT_NO, lab_item, plus
     * the given extra fields as "DOMAIN:NAME:TYPE"), a hospital, the load config of h7_visit (pages
     * of 3 rows, hospital codes in hospital_code) and the mapping rules of the hospital.
     */
    protected Etl etl(String... extraFields) throws Exception {
        String type = "h7_visit_" + uid;
        int projectId = project("ALL", 0);
        keyedDomain(projectId, "patient_info", 1, "PAT_ID", "NAME:KEYWORD", "GENDER:KEYWORD", "PAT_ID:KEYWORD");
        keyedDomain(projectId, "mh_info", 4, "VISIT_NO", "IN_DATE:DATE", "DIAG:TEXT", "VISIT_NO:KEYWORD");
        domain(projectId, "lab_item", 2, 8, "ITEM:KEYWORD", "VAL:NUMBER");
        for (String f : extraFields) {
            String[] dnt = f.split(":");
            ok(post("/api/meta/project/field"), Map.of("projectId", projectId, "domainName", dnt[0], "name", dnt[1],
                "label", dnt[1], "dataType", dnt[2], "position", 2));
        }
        ok(post("/api/meta/project/event"), Map.of("projectId", projectId, "name", "住院", "diseaseType", type,
            "main", true, "enabled", 1, "position", 1));
        release(projectId);
        int eventId = ok(get("/api/meta/project/event/list").param("projectId", "" + projectId)).at("/0/id").asInt();
        int hospitalId = hospital("h7医院");
        ok(post("/api/elink/loadconfig"), Map.of("name", "h7病史" + uid, "diseaseType", type, "config", Map.of(
            "mainTable", "h7_visit", "mainColumn", "id", "createColumn", "create_time", "createColumnType", "DATE",
            "modifyColumn", "update_time", "modifyColumnType", "DATE", "pageSize", 3, "poolSize", 2,
            "hospitalColumn", "hospital_code", "tables", List.of(
                Map.of("name", "h7_patient", "column", "pat_id", "refColumn", "pat_id"),
                Map.of("name", "h7_lab", "column", "visit_id", "orderBy", "id")))));
        Etl etl = new Etl(projectId, eventId, hospitalId, mappingConfig(projectId, eventId, hospitalId, type), type);
        mapDomain(etl, "patient_info", 1, null);
        mapDomain(etl, "mh_info", 1, null);
        mapDomain(etl, "lab_item", 2, scriptInfo("def map(Map data) { data.h7_lab.collect { [ITEM: it.item, VAL: it.val] } }"));
        for (String fc : List.of("patient_info:NAME:h7_patient:name", "patient_info:GENDER:h7_patient:gender",
            "patient_info:PAT_ID:h7_patient:pat_id", "mh_info:IN_DATE:h7_visit:in_date", "mh_info:DIAG:h7_visit:diag",
            "mh_info:VISIT_NO:h7_visit:id")) {
            mapField(etl, fc);
        }
        return etl;
    }

    protected void keyedDomain(int projectId, String name, int domainType, String keys, String... fields) throws Exception {
        ok(post("/api/meta/project/domain"), Map.of("projectId", projectId, "name", name, "label", name,
            "dataType", 1, "domainType", domainType, "position", domainType, "uniqueKeys", keys));
        for (String f : fields) {
            String[] nt = f.split(":");
            ok(post("/api/meta/project/field"), Map.of("projectId", projectId, "domainName", name, "name", nt[0],
                "label", nt[0], "dataType", nt[1], "position", 1));
        }
    }

    protected void mapDomain(Etl etl, String domain, int mappingType, Integer scriptId) throws Exception {
        Map<String, Object> rule = new HashMap<>(Map.of("projectId", etl.projectId(), "eventId", etl.eventId(),
            "hospitalId", etl.hospitalId(), "domainName", domain, "mappingType", mappingType));
        if (scriptId != null) {
            rule.put("scriptId", scriptId);
        }
        ok(post("/api/elink/mapping/domain"), rule);
    }

    /** Maps "DOMAIN:FIELD:TABLE:COLUMN". */
    protected void mapField(Etl etl, String mapping) throws Exception {
        String[] m = mapping.split(":");
        ok(post("/api/elink/mapping/field"), Map.of("projectId", etl.projectId(), "eventId", etl.eventId(),
            "hospitalId", etl.hospitalId(), "domainName", m[0], "fieldName", m[1], "mappingType", 1,
            "tableName", m[2], "columnName", m[3]));
    }

    /** Adds a task of the config over HTTP; returns its id. */
    protected int task(Etl etl, String taskName, Map<String, Object> extra) throws Exception {
        Map<String, Object> param = new HashMap<>(extra);
        param.putAll(Map.of("configId", etl.configId(), "taskName", taskName, "dbName", EMR));
        ok(post("/api/elink/task"), param);
        return jdbc.queryForObject("select max(id) from etl_transform_task where project_id = ? and task_name = ?",
            Integer.class, etl.projectId(), taskName);
    }

    protected Map<String, Object> taskRow(int taskId) {
        return jdbc.queryForMap("select * from etl_transform_task where id = ?", taskId);
    }

    /** Waits until the task is no longer created or in process; returns its row. */
    protected Map<String, Object> finished(int taskId) throws Exception {
        await(() -> !List.of("created", "process").contains(taskRow(taskId).get("task_status")));
        return taskRow(taskId);
    }

    /** Calls the step (a run of a job or a tick) until it reports done, up to 50 times. */
    protected static void runUntil(java.util.concurrent.Callable<Boolean> step) throws Exception {
        boolean done = false;
        for (int i = 0; i < 50 && !done; i++) {
            done = step.call();
            Thread.sleep(done ? 0 : 200);
        }
        assertThat(done).isTrue();
    }

    /** A page (of up to 50) of the documents of the domain type through IndexDocsController. */
    protected JsonNode docs(String kind, Map<String, Object> query) throws Exception {
        return ok(post("/api/elink/index/doc/" + kind), Map.of("pageIndex", 1, "pageSize", 50, "query", query));
    }

    /** The hits of the query string in the project's OpenSearch index (none without it), refreshed first. */
    protected JsonNode searchIndex(int projectId, String q) throws Exception {
        String index = definitionFactory.getByProject(projectId).indexName();
        HttpClient client = HttpClient.newHttpClient();
        client.send(HttpRequest.newBuilder(URI.create(searchUrl + "/" + index + "/_refresh"))
            .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        String body = client.send(HttpRequest.newBuilder(URI.create(searchUrl + "/" + index + "/_search?size=100&q="
            + java.net.URLEncoder.encode(q, "UTF-8"))).build(), HttpResponse.BodyHandlers.ofString()).body();
        JsonNode hits = json.readTree(body).at("/hits/hits");
        assertThat(hits.isArray() || body.contains("index_not_found_exception")).as(body).isTrue();
        return hits.isArray() ? hits : json.createArrayNode();
    }
}
