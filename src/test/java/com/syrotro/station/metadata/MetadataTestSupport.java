package com.syrotro.station.metadata;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.StationTestBase;

import java.util.Map;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Calls of the metadata part as the admin; names get a unique suffix, since the database is kept
 * between runs.
 */
abstract class MetadataTestSupport extends StationTestBase {
    protected final String uid = Long.toString(System.nanoTime(), 36);

    /** The data of the admin's call; fails unless it succeeded. */
    protected JsonNode ok(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return ok(adminCall(request, body));
    }

    protected JsonNode ok(MockHttpServletRequestBuilder request) throws Exception {
        return ok(adminCall(request));
    }

    /** The message of the admin's call; fails unless it was refused. */
    protected String refused(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return refused(adminCall(request, body));
    }

    protected String refused(MockHttpServletRequestBuilder request) throws Exception {
        return refused(adminCall(request));
    }

    /** A new system project (the research project's id); the release reads its type and title. */
    protected int newProject() throws Exception {
        int id = ok(post("/api/main/project/add"), Map.of("title", "元数据" + uid, "type", "ALL")).get("id").asInt();
        indexedProjects.add(id);
        return id;
    }

    protected void domain(int projectId, String name, String label, int domainType, int dataType) throws Exception {
        ok(post("/api/meta/project/domain"), Map.of("projectId", projectId, "name", name, "label", label,
            "domainType", domainType, "dataType", dataType, "position", domainType));
    }

    protected void field(int projectId, String domain, String name, String dataType, int position) throws Exception {
        ok(post("/api/meta/project/field"), Map.of("projectId", projectId, "domainName", domain, "name", name,
            "label", name + "名", "dataType", dataType, "position", position));
    }

    /** A project with a patient domain, an event domain and a list domain of the event. */
    protected int projectWithDomains() throws Exception {
        int projectId = newProject();
        domain(projectId, "patient", "患者", 1, 1);
        field(projectId, "patient", "name", "KEYWORD", 1);
        field(projectId, "patient", "gender", "KEYWORD", 2);
        domain(projectId, "visit", "就诊", 4, 1);
        field(projectId, "visit", "visitTime", "DATE_TIME", 1);
        domain(projectId, "labtest", "检验", 8, 2);
        field(projectId, "labtest", "itemName", "KEYWORD", 1);
        field(projectId, "labtest", "result", "NUMBER", 2);
        return projectId;
    }

    /** Releases the project; versions are stamped to the second, so a release waits for the next. */
    protected long release(int projectId) throws Exception {
        Thread.sleep(1100);
        ok(post("/api/meta/project/release"), Map.of("projectId", projectId));
        return ok(get("/api/meta/project/release/latest").param("projectId", "" + projectId))
            .get("projectVersion").asLong();
    }
}
