package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.StationTestBase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Calls of the elink part as the admin, and the setup its jobs need: a released research project
 * (004), hospitals (002), an EMR database on the program's MariaDB registered through 003, mapping
 * configs. Names get a unique suffix, since the database is kept between runs.
 */
abstract class ElinkTestSupport extends StationTestBase {
    /** The EMR database of these tests (tables h6t_patient, h6t_visit, h6t_lab). */
    protected static final String EMR_DB = "emr_h6_test";
    protected final String uid = Long.toString(System.nanoTime(), 36);

    /** The data of the admin's call (with a JSON body unless null); fails unless it succeeded. */
    protected JsonNode ok(MockHttpServletRequestBuilder request, Object body) throws Exception {
        JsonNode answer = call(body == null ? admin(request) : withBody(admin(request), body));
        assertThat(answer.at("/code").asInt()).as(answer.toString()).isEqualTo(200);
        return answer.get("data");
    }

    protected JsonNode ok(MockHttpServletRequestBuilder request) throws Exception {
        return ok(request, null);
    }

    /** The message of the admin's call; fails unless it was refused. */
    protected String refused(MockHttpServletRequestBuilder request, Object body) throws Exception {
        JsonNode answer = call(body == null ? admin(request) : withBody(admin(request), body));
        assertThat(answer.at("/code").asInt()).as(answer.toString()).isNotEqualTo(200);
        return answer.at("/msg").asText();
    }

    protected String refused(MockHttpServletRequestBuilder request) throws Exception {
        return refused(request, null);
    }

    protected int project(String type, int parentId) throws Exception {
        int id = ok(post("/api/main/project/add"), Map.of("title", "h6项目" + uid, "type", type, "parentId", parentId))
            .get("id").asInt();
        indexedProjects.add(id);
        return id;
    }

    /** Adds a domain with fields given as "NAME:DATA_TYPE". */
    protected void domain(int projectId, String name, int dataType, int domainType, String... fields) throws Exception {
        ok(post("/api/meta/project/domain"), Map.of("projectId", projectId, "name", name, "label", name + "域",
            "dataType", dataType, "domainType", domainType, "position", domainType));
        for (String f : fields) {
            String[] nt = f.split(":");
            ok(post("/api/meta/project/field"), Map.of("projectId", projectId, "domainName", name, "name", nt[0],
                "label", nt[0] + "字段", "dataType", nt[1], "position", 1));
        }
    }

    protected void release(int projectId) throws Exception {
        ok(post("/api/meta/project/release"), Map.of("projectId", projectId));
    }

    /**
     * A released project of type ALL: patient_info (NAME, GENDER), mh_info (IN_DATE, DIAG), lab_item
     * (a list: ITEM, VAL) and one event of the given source type; returns {projectId, eventId}.
     */
    protected int[] releasedProject(String diseaseType) throws Exception {
        int projectId = project("ALL", 0);
        domain(projectId, "patient_info", 1, 1, "NAME:KEYWORD", "GENDER:KEYWORD");
        domain(projectId, "mh_info", 1, 4, "IN_DATE:DATE", "DIAG:TEXT");
        domain(projectId, "lab_item", 2, 8, "ITEM:KEYWORD", "VAL:NUMBER");
        ok(post("/api/meta/project/event"), Map.of("projectId", projectId, "name", "住院", "diseaseType", diseaseType,
            "main", true, "enabled", 1, "position", 1));
        release(projectId);
        int eventId = ok(get("/api/meta/project/event/list").param("projectId", "" + projectId)).at("/0/id").asInt();
        return new int[] {projectId, eventId};
    }

    protected int hospital(String title) throws Exception {
        Map<String, Object> h = new HashMap<>(Map.of("title", title + uid, "pid", 0, "stype", 1, "htype", 1,
            "hospitalLevel", 3, "provName", "北京市", "provCode", "110000", "cityName", "北京市", "cityCode", "110100"));
        h.putAll(Map.of("areaName", "东城区", "areaCode", "110101", "lng", "116.4", "lat", "39.9"));
        return ok(post("/api/main/hospital/add"), h).get("id").asInt();
    }

    protected int scriptInfo(String content) throws Exception {
        return ok(post("/api/elink/scriptinfo"), Map.of("language", "groovy", "content", content)).asInt();
    }

    /** Creates the mapping config of the project, event and hospital; returns its id. */
    protected int mappingConfig(int projectId, int eventId, int hospitalId, String diseaseType) throws Exception {
        ok(post("/api/elink/mappingconfig"), Map.of("projectId", projectId, "eventId", eventId, "eventName", "住院",
            "hospitalId", hospitalId, "hospitalName", "医院" + hospitalId, "diseaseType", diseaseType));
        JsonNode page = ok(post("/api/elink/mappingconfig/page"), Map.of("pageIndex", 1, "pageSize", 10,
            "query", Map.of("projectId", projectId, "hospitalId", hospitalId)));
        return page.at("/items/0/id").asInt();
    }

    /**
     * The EMR database of these tests with a few rows, registered once through 003's endpoints (an
     * instance on 127.0.0.1 whose rule is the database's name, its databases, their tables and
     * columns); returns the id of its esource_emr_db row.
     */
    protected int emrDatabase() throws Exception {
        jdbc.execute("create database if not exists " + EMR_DB + " default character set utf8mb4");
        jdbc.execute("create table if not exists " + EMR_DB + ".h6t_patient (pat_id varchar(32) primary key,"
            + " name varchar(50) comment '姓名', gender varchar(8) comment '性别') comment '患者'");
        jdbc.execute("create table if not exists " + EMR_DB + ".h6t_visit (id int primary key, pat_id varchar(32),"
            + " in_date datetime comment '入院日期', diag varchar(200) comment '诊断', hospital_code varchar(32),"
            + " create_time datetime, update_time datetime) comment '病史'");
        jdbc.execute("create table if not exists " + EMR_DB + ".h6t_lab (id int primary key, visit_id int,"
            + " item varchar(50) comment '检验项', val double comment '结果') comment '检验'");
        jdbc.update("insert ignore into " + EMR_DB + ".h6t_patient values ('T001','张三','男'),('T002','李四','女')");
        jdbc.update("insert ignore into " + EMR_DB + ".h6t_visit values"
            + " (1,'T001','2026-01-05 10:00:00','高血压','H6T','2026-01-05 10:00:00','2026-01-06 10:00:00'),"
            + " (2,'T002','2026-02-10 09:00:00','糖尿病','H6T','2026-02-10 09:00:00','2026-02-11 09:00:00')");
        jdbc.update("insert ignore into " + EMR_DB + ".h6t_lab values (1,1,'GLU',5.6),(2,1,'TC',4.2),(3,2,'GLU',9.1)");
        Integer id = emrDbId();
        if (id == null) {
            int instance = ok(post("/api/esource/instance/add"), Map.of("dbHost", "127.0.0.1", "dbPort", "3306",
                "dbUser", "station", "dbPassword", "station", "instanceRule", EMR_DB, "remark", "h6 tests")).get("id").asInt();
            ok(post("/api/esource/instance/initInstanceDb").param("id", "" + instance));
            id = emrDbId();
        }
        ok(post("/api/esource/emrDb/initFields").param("id", "" + id));
        return id;
    }

    private Integer emrDbId() throws Exception {
        JsonNode page = ok(get("/api/esource/emrDb/pageList").param("dbDatabase", EMR_DB).param("status", "1")
            .param("pageIndex", "1").param("pageSize", "50"));
        for (JsonNode db : page.get("items")) {
            if (EMR_DB.equals(db.get("dbDatabase").asText())) {
                return db.get("id").asInt();
            }
        }
        return null;
    }

    /** Waits up to ten seconds for the condition (work done by async or stream listeners). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.call()).isTrue();
    }
}
