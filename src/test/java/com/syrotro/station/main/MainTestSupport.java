package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.StationTestBase;

import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Calls of the main part as a signed-in account; names get a unique suffix, since the database
 * is kept between runs.
 */
abstract class MainTestSupport extends StationTestBase {
    protected static final int NO_SUCH_ID = 999_999_999;
    protected final String uid = Long.toString(System.nanoTime(), 36);

    @Autowired
    protected JdbcTemplate jdbc;
    private String adminToken;

    /** The request as the admin (a system account). */
    protected MockHttpServletRequestBuilder admin(MockHttpServletRequestBuilder request) throws Exception {
        if (adminToken == null) {
            adminToken = adminToken();
        }
        return as(adminToken, request);
    }

    protected static MockHttpServletRequestBuilder as(String token, MockHttpServletRequestBuilder request) {
        return request.header("Authorization", "Bearer " + token);
    }

    /** The admin's call with a JSON body. */
    protected JsonNode adminCall(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return call(withBody(admin(request), body));
    }

    protected JsonNode adminCall(MockHttpServletRequestBuilder request) throws Exception {
        return call(admin(request));
    }

    /** The data of the admin's call; fails unless it succeeded. */
    protected JsonNode okAdmin(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return ok(adminCall(request, body));
    }

    protected JsonNode okAdmin(MockHttpServletRequestBuilder request) throws Exception {
        return ok(adminCall(request));
    }

    /** The message of the admin's call; fails unless it was refused. */
    protected String refusedAdmin(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return refused(adminCall(request, body));
    }

    protected String refusedAdmin(MockHttpServletRequestBuilder request) throws Exception {
        return refused(adminCall(request));
    }

    /** The answer's data; fails unless the answer is a success. */
    protected static JsonNode ok(JsonNode answer) {
        assertThat(answer.at("/code").asInt()).as(answer.toString()).isEqualTo(200);
        return answer.get("data");
    }

    /** The message of a refused call. */
    protected static String refused(JsonNode answer) {
        assertThat(answer.at("/code").asInt()).as(answer.toString()).isNotEqualTo(200);
        return answer.at("/msg").asText();
    }

    protected int newProject() throws Exception {
        return okAdmin(post("/api/main/project/add"), Map.of("title", "项目" + uid, "parentId", 0)).get("id").asInt();
    }

    protected int newHospital(String title) throws Exception {
        return okAdmin(post("/api/main/hospital/add"), Map.of("title", title, "stype", 2, "provName", "北京市",
            "provCode", "110000", "cityName", "北京市", "cityCode", "110100", "areaName", "东城区", "areaCode", "110101"))
            .get("id").asInt();
    }

    /** Waits up to five seconds for the condition (work done by async listeners). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.call()).isTrue();
    }
}
