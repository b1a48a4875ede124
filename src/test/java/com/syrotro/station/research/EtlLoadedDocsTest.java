/*
 * Builds a small EMR database over JDBC, then drives the admin API to register it, define a
 * project's three domains and their fields, map the tables onto those domains, and run one elink
 * task that loads the data. The test then checks the loaded documents through patient and history
 * search, a status count, a quarterly histogram and a per-hospital export. The database is rebuilt
 * at the start of each load and dropped after each test, so a failed run cannot leave stale rows
 * behind. `load` must finish, and the task must reach "succeed", before any search runs.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The searches, statistics and exports on documents an elink task loaded from an EMR database (emr_h9_etl,
 * dropped after the test): patients P001-P003, histories 1 (P001), 2 (P002), 3 (P003), 4 (P001) and labs.
 */
class EtlLoadedDocsTest extends ResearchDocsSupport {
    /**
     * Name of the throwaway MySQL schema; it is used both as the instance rule and as the task's
     * `dbName`, so the task reads from this schema.
     */
    private static final String EMR = "emr_h9_etl";

    @AfterEach
    void dropEmr() {
        jdbc.execute("drop database if exists " + EMR);
    }

    /** Loads the EMR database into a new project through a task of elink; returns {project, hospital}. */
    private int[] load() throws Exception {
        // Drops any copy left over from an earlier aborted run, so the `create database` below
        // cannot fail on an existing schema.
        dropEmr();
        jdbc.execute("create database " + EMR + " default character set utf8mb4");
        jdbc.execute("create table " + EMR + ".h9_patient (pat_id varchar(32) primary key, name varchar(50), gender varchar(8))");
        jdbc.execute("create table " + EMR + ".h9_visit (id int primary key, pat_id varchar(32), in_date datetime,"
            + " diag varchar(200), status varchar(10), create_time datetime, update_time datetime)");
        jdbc.execute("create table " + EMR + ".h9_lab (id int primary key, visit_id int, item varchar(50), val double)");
        jdbc.update("insert into " + EMR + ".h9_patient values ('P001','张三','男'),('P002','李四','女'),('P003','王五','男')");
        jdbc.update("insert into " + EMR + ".h9_visit values (1,'P001','2025-01-05','社区获得性肺炎','已审核','2025-01-05','2025-01-06'),"
            + "(2,'P002','2025-02-10','2型糖尿病','待审核','2025-02-10','2025-02-11'),"
            + "(3,'P003','2025-03-10','高血压','已审核','2025-03-10','2025-03-11'),"
            + "(4,'P001','2025-09-01','肺炎复诊','已审核','2025-09-01','2025-09-02')");
        jdbc.update("insert into " + EMR + ".h9_lab values (1,1,'GLU',5.6),(2,1,'TC',4.2),(3,2,'GLU',9.1),(4,3,'TC',6.3)");
        // Registers the instance and initialises its database list only when an active entry for
        // this schema is not yet listed, so repeated runs do not register it twice.
        JsonNode dbs = okAdmin(get("/api/esource/emrDb/pageList").param("dbDatabase", EMR).param("status", "1")
            .param("pageIndex", "1").param("pageSize", "50")).get("items");
        if (!texts(dbs, "/dbDatabase").contains(EMR)) {
            int instance = okAdmin(post("/api/esource/instance/add"), m("dbHost", "127.0.0.1", "dbPort", "3306", "dbUser", "station",
                "dbPassword", "station", "instanceRule", EMR, "remark", "h9")).get("id").asInt();
            okAdmin(post("/api/esource/instance/initInstanceDb").param("id", "" + instance));
        }
        // The disease type carries `uid`, so each run's load config and mapping stay separate from
        // those of other runs.
        String type = "h9_visit_" + uid;
        // Each row is {name, domainType, dataType, uniqueKeys, timeSeriesKey, "FIELD:TYPE,..."}.
        // Patients are keyed by PAT_ID, and histories are keyed by VISIT_NO with IN_DATE as their
        // time series. Lab items have no key, so each lab row becomes its own document.
        Object[][] domains = {{"patient_info", 1, 1, "PAT_ID", null, "NAME:KEYWORD,GENDER:KEYWORD,PAT_ID:KEYWORD"},
            {"mh_info", 4, 1, "VISIT_NO", "IN_DATE", "IN_DATE:DATE,DIAG:TEXT,VISIT_NO:KEYWORD,STATUS:KEYWORD"},
            {"lab_item", 8, 2, null, null, "ITEM:KEYWORD,VAL:NUMBER"}};
        int q = newProject();
        for (Object[] d : domains) {
            // The domain's position reuses its domainType value, d[1].
            okAdmin(post("/api/meta/project/domain"), m("projectId", q, "name", d[0], "label", d[0], "domainType", d[1],
                "dataType", d[2], "position", d[1], "uniqueKeys", d[3], "timeSeriesKey", d[4]));
            // Each "FIELD:TYPE" pair is split on ":"; for example "VAL:NUMBER" becomes field VAL
            // of type NUMBER.
            for (String f : ((String) d[5]).split(",")) {
                okAdmin(post("/api/meta/project/field"), m("projectId", q, "domainName", d[0], "name", f.split(":")[0],
                    "label", f.split(":")[0], "dataType", f.split(":")[1]));
            }
        }
        okAdmin(post("/api/meta/project/event"), m("projectId", q, "name", "住院", "diseaseType", type, "main", true));
        // The project is released only after every domain, field and the main event exist, so the
        // release holds the full schema.
        okAdmin(post("/api/meta/project/release"), m("projectId", q));
        // The admin user is given a member role in the project, so the later `okIn` calls can act
        // inside it.
        int role = okAdmin(post("/api/main/project/role"), m("projectId", q, "name", "成员", "clientType", 2)).asInt();
        okAdmin(post("/api/main/project/user"), m("projectId", q, "userId", ADMIN, "roleIds", "" + role));
        int event = okAdmin(get("/api/meta/project/event/main").param("projectId", "" + q)).get("id").asInt();
        int hospital = newHospital("ETL医院" + uid);
        // h9_visit is the main table, one row per history, and its create and update times are
        // read as DATE. Patients are joined by pat_id and labs by visit_id.
        okAdmin(post("/api/elink/loadconfig"), m("name", "h9病史" + uid, "diseaseType", type, "config", m("mainTable", "h9_visit",
            "mainColumn", "id", "createColumn", "create_time", "createColumnType", "DATE", "modifyColumn", "update_time",
            "modifyColumnType", "DATE", "pageSize", 3, "poolSize", 2, "tables", List.of(
                m("name", "h9_patient", "column", "pat_id", "refColumn", "pat_id"), m("name", "h9_lab", "column", "visit_id")))));
        okAdmin(post("/api/elink/mappingconfig"), m("projectId", q, "eventId", event, "eventName", "住院", "hospitalId", hospital,
            "hospitalName", "医院", "diseaseType", type));
        // Reads back the id of the mapping config just created, as the first item of a page
        // filtered by this project and hospital.
        int config = okAdmin(post("/api/elink/mappingconfig/page"), m("pageIndex", 1, "pageSize", 10,
            "query", m("projectId", q, "hospitalId", hospital))).at("/items/0/id").asInt();
        Map<String, Object> rule = m("projectId", q, "eventId", event, "hospitalId", hospital);
        // Groovy mapper for the lab domain: it turns each joined h9_lab row into an {ITEM, VAL}
        // document, so one visit can yield several lab items.
        int labs = okAdmin(post("/api/elink/scriptinfo"), m("language", "groovy", "content",
            "def map(Map data) { data.h9_lab.collect { [ITEM: it.item, VAL: it.val] } }")).asInt();
        // patient_info and mh_info use mapping type 1 with no script and take their fields from
        // the column mappings below. lab_item uses type 2 and is filled by the script above.
        for (Object[] d : new Object[][] {{"patient_info", 1, null}, {"mh_info", 1, null}, {"lab_item", 2, labs}}) {
            Map<String, Object> domainRule = m("domainName", d[0], "mappingType", d[1], "scriptId", d[2]);
            domainRule.putAll(rule);
            okAdmin(post("/api/elink/mapping/domain"), domainRule);
        }
        // Each entry is "domain:field:table:column"; for example VISIT_NO comes from h9_visit.id,
        // so VISIT_NO holds the visit ids 1 to 4.
        for (String f : List.of("patient_info:NAME:h9_patient:name", "patient_info:GENDER:h9_patient:gender",
            "patient_info:PAT_ID:h9_patient:pat_id", "mh_info:IN_DATE:h9_visit:in_date", "mh_info:DIAG:h9_visit:diag",
            "mh_info:VISIT_NO:h9_visit:id", "mh_info:STATUS:h9_visit:status")) {
            String[] m = f.split(":");
            Map<String, Object> fieldRule = m("domainName", m[0], "fieldName", m[1], "mappingType", 1, "tableName", m[2],
                "columnName", m[3]);
            fieldRule.putAll(rule);
            okAdmin(post("/api/elink/mapping/field"), fieldRule);
        }
        okAdmin(post("/api/elink/task"), m("configId", config, "taskName", "condition_push", "dbName", EMR));
        // The task id is taken as the highest id recorded for this project, because the create
        // call's response is not read.
        int task = jdbc.queryForObject("select max(id) from etl_transform_task where project_id = ?", Integer.class, q);
        okAdmin(post("/api/elink/task/start").param("taskId", "" + task));
        // Polls every 200 ms, at most 100 times (about 20 s), while the task is still "created" or
        // "process"; the next assertion then requires "succeed".
        for (int i = 0; i < 100 && List.of("created", "process").contains(taskStatus(task)); i++) {
            Thread.sleep(200);
        }
        assertThat(taskStatus(task)).isEqualTo("succeed");
        // Refreshes the project after the load, so the searches below find the documents just
        // written.
        refresh(q);
        return new int[] {q, hospital};
    }

    private String taskStatus(int task) {
        return jdbc.queryForObject("select task_status from etl_transform_task where id = ?", String.class, task);
    }

    @Test
    void loadedDocumentsAreSearchedCountedAndExported() throws Exception {
        int[] loaded = load();
        int p = loaded[0];
        // Only histories 1 and 4 mention 肺炎, and both belong to P001, so exactly one patient comes
        // back, with both diagnoses highlighted.
        JsonNode patients = okIn(p, post("/api/research/patient/doc/search"), search(p, "searchQuery",
            query(item("mh_info", "DIAG", "match", "肺炎")), "columns", columns("mh_info.DIAG", "lab_item.ITEM")));
        assertThat(texts(patients.get("items"), "/content/NAME")).containsExactly("张三");
        assertThat(texts(patients.at("/items/0/content/mh_info.DIAG"), "")).containsExactlyInAnyOrder("社区获得性<em>肺炎</em>",
            "<em>肺炎</em>复诊");
        // The labs above 5 are 5.6 (history 1), 9.1 (history 2) and 6.3 (history 3). Histories 3,
        // 2 and 1 therefore come back in descending IN_DATE order, and history 4, which has no
        // labs, is left out.
        JsonNode histories = okIn(p, post("/api/research/history/doc/search"), search(p, "searchQuery",
            query(item("lab_item", "VAL", "gt", 5)), "columns", columns("patient_info.NAME")));
        assertThat(texts(histories.get("items"), "/content/patient_info.NAME")).containsExactly("王五", "李四", "张三");
        // The STATUS count covers histories 1, 3 and 4 as 已审核 (3) and history 2 as 待审核 (1).
        assertThat(okIn(p, post("/api/research/history/doc/status"), search(p, "fieldName", "STATUS")).toString())
            .isEqualTo("[{\"label\":\"已审核\",\"value\":3},{\"label\":\"待审核\",\"value\":1}]");
        // Quarters of IN_DATE, with distinct rootId as the metric. January to March holds P001,
        // P002 and P003, giving 3. September falls in the quarter starting 2025-07 and holds only
        // P001, giving 1.
        assertThat(okIn(p, post("/api/research/statistic/chart/esstat"), search(p, "statConfig", m("aggs", List.of(m("name", "q",
            "type", "date_histogram", "field", "IN_DATE", "interval", "quarter", "format", "yyyy-MM")), "metric",
            m("type", "distinct", "field", "rootId")))).get("source").toString())
            .isEqualTo("[{\"q\":\"2025-01\",\"value\":3},{\"q\":\"2025-07\",\"value\":1}]");

        // Exports every history of the loaded hospital by the three columns, then downloads the
        // file and reads its first sheet.
        List<List<String>> rows = sheets(download("/api/research/output/record", okIn(p, post("/api/research/output/hospital"),
            m("base", m("projectId", p, "hospitalId", loaded[1]), "columns", columns("patient_info.NAME", "mh_info.DIAG",
                "lab_item.VAL"))).asText())).get("Sheet1");
        // Column 0 is dropped. History 1's two labs, 5.6 and 4.2, are joined as "4.2;5.6" after
        // `sortedJoins`, and history 4, which has no lab, shows "--".
        assertThat(sortedJoins(rows)).extracting(r -> r.subList(1, 4)).containsExactlyInAnyOrder(List.of("NAME", "DIAG", "VAL"),
            List.of("张三", "社区获得性肺炎", "4.2;5.6"), List.of("李四", "2型糖尿病", "9.1"), List.of("王五", "高血压", "6.3"),
            List.of("张三", "肺炎复诊", "--"));
    }
}
