package com.syrotro.station;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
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

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected ObjectMapper json;

    /** Calls the request and reads the JSON answer (whatever its HTTP status). */
    protected JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString();
        return json.readTree(body);
    }

    protected MockHttpServletRequestBuilder withBody(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
    }

    /** Signs in through the captcha and login endpoints; returns the login answer. */
    protected JsonNode login(String userName, String password) throws Exception {
        String key = UUID.randomUUID().toString();
        String code = call(get("/api/main/account/captcha").param("key", key)).at("/data/value").asText();
        return call(withBody(post("/api/main/account/login"), Map.of("passport", userName, "password", password,
            "captchaKey", key, "captchaValue", code)));
    }

    protected String token(String userName, String password) throws Exception {
        return login(userName, password).at("/data/token").asText();
    }

    protected String adminToken() throws Exception {
        return token(ADMIN, ADMIN_PASSWORD);
    }
}
