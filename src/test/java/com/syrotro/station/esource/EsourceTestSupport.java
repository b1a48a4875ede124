package com.syrotro.station.esource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.StationTestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Calls of the esource part as the admin. A hospital's EMR database is a database on the same
 * MariaDB, made by the test and dropped after it; names carry a unique prefix.
 */
abstract class EsourceTestSupport extends StationTestBase {
    protected final String uid = "h4t" + Long.toString(System.nanoTime(), 36);
    private final List<String> databases = new ArrayList<>();
    private String token;


    @AfterEach
    void dropEmrDatabases() {
        databases.forEach(db -> jdbc.execute("drop database if exists " + db));
    }

    /** A database named uid + suffix with the given tables (each "name (columns) comment '...'"). */
    protected String emrDatabase(String suffix, String... tables) {
        String db = uid + suffix;
        databases.add(db);
        jdbc.execute("create database " + db);
        for (String table : tables) {
            jdbc.execute("create table " + db + "." + table);
        }
        return db;
    }

    protected JsonNode call(MockHttpServletRequestBuilder request, Object body) throws Exception {
        if (token == null) {
            token = adminToken();
        }
        request.header("Authorization", "Bearer " + token);
        return body == null ? call(request) : call(withBody(request, body));
    }

    /** The data of the admin's call; fails unless it succeeded. */
    protected JsonNode ok(MockHttpServletRequestBuilder request, Object body) throws Exception {
        JsonNode answer = call(request, body);
        assertThat(answer.at("/code").asInt()).as(answer.toString()).isEqualTo(200);
        return answer.get("data");
    }

    protected JsonNode ok(MockHttpServletRequestBuilder request) throws Exception {
        return ok(request, null);
    }

    /** The message of the admin's call; fails unless it was refused. */
    protected String refused(MockHttpServletRequestBuilder request, Object body) throws Exception {
        JsonNode answer = call(request, body);
        assertThat(answer.at("/code").asInt()).as(answer.toString()).isNotEqualTo(200);
        return answer.at("/msg").asText();
    }

    protected String refused(MockHttpServletRequestBuilder request) throws Exception {
        return refused(request, null);
    }

    /** An instance on this MariaDB (port and password as given) whose databases match the rule. */
    protected int newInstance(String rule, String port, String password) throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of("dbHost", "127.0.0.1", "dbPort", port, "dbUser", "station",
            "dbPassword", password, "remark", uid));
        body.put("instanceRule", rule);
        return ok(post("/api/esource/instance/add"), body).get("id").asInt();
    }

    protected int newEmrDb(int instanceId, String database) throws Exception {
        return ok(post("/api/esource/emrDb/add"), Map.of("instanceId", instanceId, "dbDatabase", database))
            .get("id").asInt();
    }

    protected int newHospital(String title) throws Exception {
        return ok(post("/api/main/hospital/add"), Map.of("title", title, "stype", 2, "provName", "北京市",
            "provCode", "110000", "cityName", "北京市", "cityCode", "110100", "areaName", "东城区", "areaCode", "110101"))
            .get("id").asInt();
    }
}
