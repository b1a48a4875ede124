package com.syrotro.station;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Runs the whole program against the MariaDB, Redis and OpenSearch of bin/services; calls go
 * through the real controllers with a signed-in token. The schedules are off here: a test of one
 * runs it itself.
 */
@SpringBootTest(properties = {"xxl.job.executor.port=9998", "station.elink.schedule.enabled=false",
    "station.research.output.enabled=false"})
@AutoConfigureMockMvc
public abstract class StationTestBase {
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "Station@2026";

    protected static final int NO_SUCH_ID = 999_999_999;

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected ObjectMapper json;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected StringRedisTemplate redis;
    @Value("${easydoc.elasticsearch.url}")
    protected String searchUrl;
    private String adminToken;
    /** The projects the test made: their search indexes are dropped after it (the node's heap is small). */
    protected final List<Integer> indexedProjects = new ArrayList<>();

    @AfterEach
    void dropIndexes() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        for (int p : indexedProjects) {
            for (String index : jdbc.queryForList("select lower(db_name) from metadata_project_info where project_id = ?"
                + " and db_name <> ''", String.class, p)) {
                // a busy node may refuse a request (429): tried again a few times
                for (int i = 0; i < 5 && client.send(HttpRequest.newBuilder(URI.create(searchUrl + "/" + index)).DELETE().build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode() == 429; i++) {
                    Thread.sleep(1000);
                }
            }
        }
    }

    /** Calls the request and reads the JSON answer (whatever its HTTP status). */
    protected JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString();
        return json.readTree(body);
    }

    protected MockHttpServletRequestBuilder withBody(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
    }

    /** Signs in through the captcha and login endpoints (the code read where the program keeps it); returns the login answer. */
    protected JsonNode login(String userName, String password) throws Exception {
        String key = UUID.randomUUID().toString();
        call(get("/api/main/account/captcha").param("key", key));
        String code = redis.opsForValue().get("CAPTCHA:" + key);
        return call(withBody(post("/api/main/account/login"), Map.of("passport", userName, "password", password,
            "captchaKey", key, "captchaValue", code)));
    }

    protected String token(String userName, String password) throws Exception {
        return login(userName, password).at("/data/token").asText();
    }

    protected String adminToken() throws Exception {
        return token(ADMIN, ADMIN_PASSWORD);
    }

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

    /** Waits up to five seconds for the condition (work done by async listeners). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.call()).isTrue();
    }
}
