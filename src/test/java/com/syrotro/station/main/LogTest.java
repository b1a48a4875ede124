/*
 * Checks the two logs written by async listeners: a project config update must appear in the
 * project's operation log, and a project add in the API log. Both are read with await, which polls
 * until the listener has written. The operation log also needs the X-Project-Id header and project
 * permission.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Operation and API logs are written by async listeners and paged by their controllers. */
class LogTest extends MainTestSupport {

    /**
     * Reads the operation log of one project, named by header, five items per page.
     */
    private JsonNode operations(int project) throws Exception {
        return okAdmin(post("/api/main/operationLog/project").header("X-Project-Id", project), Map.of("pageSize", 5));
    }

    @Test
    void operationsAndApiCallsAreLogged() throws Exception {
        int project = newProject();
        okAdmin(put("/api/main/project/config").header("X-Project-Id", project), Map.of("title", "日志" + uid));
        // The project is new, so after the listener runs exactly one operation is expected.
        await(() -> operations(project).get("total").asInt() == 1);
        JsonNode op = operations(project).at("/items/0");
        assertThat(op.get("operation").asText()).isEqualTo("更新信息");
        assertThat(op.get("targetId").asText()).isEqualTo("" + project);
        assertThat(op.get("actorId").asText()).isEqualTo(ADMIN);
        // Without the header the call is refused with a message naming X-Project-Id.
        assertThat(refusedAdmin(post("/api/main/operationLog/project"), Map.of())).contains("X-Project-Id");
        okAdmin(post("/api/main/user/add"), Map.of("userName", "lo" + uid, "realName", "外人", "password", "Pass@123"));
        // A new account that is not a member of the project is refused.
        assertThat(refused(call(withBody(as(token("lo" + uid, "Pass@123"), post("/api/main/operationLog/project"))
            .header("X-Project-Id", project), Map.of())))).isEqualTo("无项目权限");

        // project/add is an @ApiLog call
        await(() -> okAdmin(post("/api/main/apilog/page"), Map.of("pageSize", 50)).findValuesAsText("params")
            .stream().anyMatch(p -> p.contains("项目" + uid)));
        // The page is read again after the await, and the loop keeps the last item whose params
        // mention this run's project title.
        JsonNode logs = okAdmin(post("/api/main/apilog/page"), Map.of("pageSize", 50)).get("items");
        JsonNode log = null;
        for (JsonNode item : logs) {
            if (item.get("params").asText().contains("项目" + uid)) {
                log = item;
            }
        }
        assertThat(log.get("title").asText()).isEqualTo("新增项目");
        assertThat(log.get("requestUri").asText()).isEqualTo("/api/main/project/add");
        assertThat(log.get("createUser").asText()).isEqualTo(ADMIN);
    }
}
